package com.norrorix.app.feature.devolucion_compra

/** Cierra el modal de liquidación sin confirmar. */
internal class ModalLiquidacionCerrarBoton(private val viewModel: DevolucionCompraViewModel) : () -> Unit {
    /**
     * Calls cerrarLiquidacion on the bound view model.
     */
    override fun invoke() = viewModel.cerrarLiquidacion()
}
