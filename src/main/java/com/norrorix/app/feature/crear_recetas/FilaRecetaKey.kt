/*
 * Keys a recipe row by ingredient id: id 7 gives "fila-7".
 */
package com.norrorix.app.feature.crear_recetas

internal object FilaRecetaKey : (FilaReceta) -> Any {
    override fun invoke(fila: FilaReceta): Any = "fila-${fila.ingredienteId}"
}
