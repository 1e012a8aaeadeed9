/*
 * No-argument callback that sends the row's ingredienteId and the UnidadBaseCopy transform to
 * cambiarFila.
 */
package com.norrorix.app.feature.crear_recetas

internal class SeleccionarFilaAccion(private val viewModel: CrearRecetasViewModel, private val fila: FilaReceta) : () -> Unit {
    override fun invoke() {
        viewModel.cambiarFila(fila.ingredienteId, UnidadBaseCopy)
    }
}
