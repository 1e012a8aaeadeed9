/*
 * Replaces a recipe row's quantity with the given text and keeps every other field through a
 * data-class copy.
 */
package com.norrorix.app.feature.crear_recetas

internal class ActualizarCantidad(
    private val v: String,
) : Function1<FilaReceta, FilaReceta> {
    override fun invoke(fila: FilaReceta): FilaReceta = fila.copy(cantidad = v)
}
