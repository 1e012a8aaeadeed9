/*
 * Returns a copy of the row whose precioAdicional is the raw text, left unparsed until numero
 * reads it.
 */
package com.norrorix.app.feature.crear_recetas

internal class EstablecerPrecioAdicional(private val v: String) : (FilaReceta) -> FilaReceta {
    override fun invoke(fila: FilaReceta): FilaReceta = fila.copy(precioAdicional = v)
}
