package com.norrorix.app.feature.devolucion_compra

/** Cierra el modal de liquidación sin confirmar. */
internal class ModalLiquidacionCerrarBoton(viewModel: DevolucionCompraViewModel)
    : kotlin.jvm.internal.FunctionReferenceImpl(0, viewModel, DevolucionCompraViewModel::class.java,
    "cerrarLiquidacion",
    "cerrarLiquidacion()V",
    0), Function0<Unit> {
    /**
     * Calls cerrarLiquidacion on the bound view model. The receiver is always that view model.
     */
    override fun invoke() = (receiver as DevolucionCompraViewModel).cerrarLiquidacion()
}
