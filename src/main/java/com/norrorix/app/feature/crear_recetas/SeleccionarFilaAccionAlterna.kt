package com.norrorix.app.feature.crear_recetas

/**
 * Like SeleccionarFilaAccion (which sets tipo back to "base"), but applies MarcarSeleccionable, which sets tipo to
 * "seleccionable".
 */
internal class SeleccionarFilaAccionAlterna(private val viewModel: CrearRecetasViewModel, private val fila: FilaReceta) : () -> Unit {
    override fun invoke() {
        viewModel.cambiarFila(fila.ingredienteId, MarcarSeleccionable)
    }
}
