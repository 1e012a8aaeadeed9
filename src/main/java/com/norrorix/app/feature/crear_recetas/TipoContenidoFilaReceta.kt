/*
 * Lets a per-row content-type function be looked up by list index and passes through null results
 * unchanged.
 */
package com.norrorix.app.feature.crear_recetas

internal class TipoContenidoFilaReceta(
    private val contentType: (FilaReceta) -> Any?,
    private val items: List<FilaReceta>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
