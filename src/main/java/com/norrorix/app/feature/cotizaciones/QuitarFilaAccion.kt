/*
 * Binds a row into a callback that removes it by rowId.
 */
package com.norrorix.app.feature.cotizaciones

internal class QuitarFilaAccion(
    private val viewModel: EditorCotizacionViewModel,
    private val fila: FilaCotizacion
) : () -> Unit {
    override fun invoke() { viewModel.quitarFila(fila.rowId) }
}
