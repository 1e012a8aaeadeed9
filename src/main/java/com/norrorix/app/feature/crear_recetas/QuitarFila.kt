/*
 * Click action that asks the viewModel to remove the row identified by its ingredienteId.
 */
package com.norrorix.app.feature.crear_recetas

internal class QuitarFila(
    private val viewModel: CrearRecetasViewModel,
    private val fila: FilaReceta,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.quitar(fila.ingredienteId)
    }
}
