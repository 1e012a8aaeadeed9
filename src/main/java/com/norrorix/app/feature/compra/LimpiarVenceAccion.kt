package com.norrorix.app.feature.compra

/** Quita la fecha de vencimiento de la fila y cierra el selector. */
internal fun limpiarVence(
    viewModel: CompraViewModel,
    fila: FilaCompra,
    onCerrar: () -> Unit
) {
    // The row is cleared before the selector closes.
    viewModel.cambiarFila(fila.rowId, limpiarFechaFila)
    onCerrar()
}
