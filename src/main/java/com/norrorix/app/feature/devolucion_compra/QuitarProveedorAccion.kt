/*
 * No-argument callback that calls the view model's quitarProveedor when invoked.
 */
package com.norrorix.app.feature.devolucion_compra

/** Descarta el proveedor elegido. */
internal class QuitarProveedorAccion(private val viewModel: DevolucionCompraViewModel) : () -> Unit {
    override fun invoke() = viewModel.quitarProveedor()
}
