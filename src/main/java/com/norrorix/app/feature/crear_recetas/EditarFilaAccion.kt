/*
 * Callback for edited text that hands the row's ingredienteId and an EstablecerPrecioAdicional
 * holding the raw text to cambiarFila.
 */
package com.norrorix.app.feature.crear_recetas

internal class EditarFilaAccion(private val viewModel: CrearRecetasViewModel, private val fila: FilaReceta) : (String) -> Unit {
    override fun invoke(v: String) {
        viewModel.cambiarFila(fila.ingredienteId, EstablecerPrecioAdicional(v))
    }
}
