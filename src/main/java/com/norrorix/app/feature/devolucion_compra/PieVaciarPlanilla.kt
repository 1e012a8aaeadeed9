package com.norrorix.app.feature.devolucion_compra

/** «Vaciar planilla» desde el pie. */
internal class PieVaciarPlanilla(private val viewModel: DevolucionCompraViewModel) : () -> Unit {
    /**
     * Calls vaciarPlanilla on the bound view model.
     */
    override fun invoke() = viewModel.vaciarPlanilla()
}
