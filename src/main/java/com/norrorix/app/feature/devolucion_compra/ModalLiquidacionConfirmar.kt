package com.norrorix.app.feature.devolucion_compra

/** Confirma la liquidación. */
internal class ModalLiquidacionConfirmar(viewModel: DevolucionCompraViewModel)
    : kotlin.jvm.internal.FunctionReferenceImpl(0, viewModel
    ,DevolucionCompraViewModel::class.java,
    "confirmarLiquidacion",
    "confirmarLiquidacion()V",
    0), Function0<Unit> {
    /**
     * Calls confirmarLiquidacion on the bound view model. The receiver is always that view model.
     */
    override fun invoke() = (receiver as DevolucionCompraViewModel).confirmarLiquidacion()
}
