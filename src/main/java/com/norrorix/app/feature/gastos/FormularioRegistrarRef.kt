/*
 * Zero-argument callback object that forwards each call to viewModel.registrar().
 */
package com.norrorix.app.feature.gastos

class FormularioRegistrarRef(
    private val viewModel: GastosViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.registrar()
    }
}
