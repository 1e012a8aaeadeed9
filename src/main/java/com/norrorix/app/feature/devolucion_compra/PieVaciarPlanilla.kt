package com.norrorix.app.feature.devolucion_compra

/** «Vaciar planilla» desde el pie. */
internal class PieVaciarPlanilla(viewModel: DevolucionCompraViewModel)
    : kotlin.jvm.internal.FunctionReferenceImpl(0, viewModel, DevolucionCompraViewModel::class.java,
    "vaciarPlanilla",
    "vaciarPlanilla()V",
    0), Function0<Unit> {
    /**
     * Calls vaciarPlanilla on the bound view model. The cast always holds.
     */
    override fun invoke() = (receiver as DevolucionCompraViewModel).vaciarPlanilla()
}
