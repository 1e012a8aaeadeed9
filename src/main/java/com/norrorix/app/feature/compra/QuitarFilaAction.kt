/*
 * Callback that removes the held row from viewModel by its rowId.
 */
package com.norrorix.app.feature.compra

internal class QuitarFilaAction(
    private val viewModel: CompraViewModel,
    private val fila: FilaCompra,
) : () -> Unit {
    override fun invoke() = viewModel.quitarFila(fila.rowId)
}
