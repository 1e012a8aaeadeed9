/*
 * Resolves the content type of the item at a list index through contentType.
 */
package com.norrorix.app.feature.crear_recetas

internal class TipoContenidoItem(private val contentType: (Any?) -> Any?, private val items: List<Any>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
