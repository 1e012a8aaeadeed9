package com.norrorix.app.feature.devolucion_compra

/** Agrega una fila desde el modal de liquidación. */
internal class ModalLiquidacionAgregarFila(private val viewModel: DevolucionCompraViewModel) : () -> Unit {
    /**
     * Calls agregarFilaLiquidacion on the bound view model with no arguments.
     */
    override fun invoke() = viewModel.agregarFilaLiquidacion()
}
