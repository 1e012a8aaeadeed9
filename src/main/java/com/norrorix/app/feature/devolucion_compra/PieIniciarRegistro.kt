package com.norrorix.app.feature.devolucion_compra

/** «Iniciar registro» desde el pie. */
internal class PieIniciarRegistro(private val viewModel: DevolucionCompraViewModel) : () -> Unit {
    /**
     * Calls iniciarRegistro on the bound view model.
     */
    override fun invoke() = viewModel.iniciarRegistro()
}
