/*
 * Callback that calls viewModel.quitarProveedor when invoked, taking no arguments.
 */
package com.norrorix.app.feature.compra

internal class QuitarProveedorAction(private val viewModel: CompraViewModel) : () -> Unit {
    override fun invoke() = viewModel.quitarProveedor()
}
