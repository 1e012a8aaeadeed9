package com.norrorix.app.feature.devolucion_compra

/** Quita esta fila de la planilla. */
internal class QuitarFilaAccion(
    private val viewModel: DevolucionCompraViewModel,
    private val fila: FilaDevolucion,
) : () -> Unit {
    /**
     * Removes by the rowId captured at construction, not by list position.
     */
    override fun invoke() = viewModel.quitarFila(fila.rowId)
}
