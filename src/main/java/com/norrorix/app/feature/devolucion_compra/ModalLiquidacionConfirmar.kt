package com.norrorix.app.feature.devolucion_compra

/** Confirma la liquidación. */
internal class ModalLiquidacionConfirmar(private val viewModel: DevolucionCompraViewModel) : () -> Unit {
    /**
     * Calls confirmarLiquidacion on the bound view model.
     */
    override fun invoke() = viewModel.confirmarLiquidacion()
}
