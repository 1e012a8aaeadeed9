/*
 * Maps a list index to the content type of the item at that index.
 */
package com.norrorix.app.feature.domicilios

class TipoItems(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(indice: Int): Any? = contentType(items[indice])
}
