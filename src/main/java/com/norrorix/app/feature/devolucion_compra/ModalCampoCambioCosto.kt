package com.norrorix.app.feature.devolucion_compra

/** Aplica al vuelo el costo escrito en el modal de la fila. */
internal class ModalCampoCambioCosto(
    private val viewModel: DevolucionCompraViewModel,
    private val fila: FilaDevolucion,
) : (String) -> Unit {
    override fun invoke(texto: String) = viewModel.cambiarFila(fila.rowId) { it.copy(costo = texto) }
}
