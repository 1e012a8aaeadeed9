package com.norrorix.app.feature.devolucion_compra

/** Cierra el modal de liquidación. */
internal class ModalLiquidacionCerrarLiquidacion(viewModel: DevolucionCompraViewModel)
    : kotlin.jvm.internal.FunctionReferenceImpl(0, viewModel, DevolucionCompraViewModel::class.java,
    "cerrarLiquidacion",
    "cerrarLiquidacion()V",
    0), Function0<Unit> {
    /**
     * The receiver cast always holds, because the constructor only accepts this view model.
     */
    override fun invoke() = (receiver as DevolucionCompraViewModel).cerrarLiquidacion()
}
