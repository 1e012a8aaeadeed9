/*
 * Turns a typed quantity string into a viewModel row update: it targets the row by its
 * ingredienteId and applies ActualizarCantidad to it.
 */
package com.norrorix.app.feature.crear_recetas

internal class CambiarFila(
    private val viewModel: CrearRecetasViewModel,
    private val fila: FilaReceta,
) : Function1<String, Unit> {
    override fun invoke(v: String) {
        viewModel.cambiarFila(
            fila.ingredienteId,
            ActualizarCantidad(v),
        )
    }
}
