package com.norrorix.app.feature.devolucion_compra

/** Agrega una fila desde el modal de liquidación. */
internal class ModalLiquidacionAgregarFila(viewModel: DevolucionCompraViewModel)
    : kotlin.jvm.internal.FunctionReferenceImpl(0,viewModel, DevolucionCompraViewModel::class.java,
    "agregarFilaLiquidacion",
    "agregarFilaLiquidacion()V"
    ,0), Function0<Unit> {
    /**
     * Calls agregarFilaLiquidacion on the bound view model with no arguments. The cast cannot
     * fail.
     */
    override fun invoke() = (receiver as DevolucionCompraViewModel).agregarFilaLiquidacion()
}
