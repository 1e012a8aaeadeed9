/*
 * Returns null for every index, but still reads the item there.
 */
package com.norrorix.app.feature.domicilios

class TipoIndexadoNulo(
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(indice: Int): Any? {
        // An out-of-range index throws here before null is returned.
        items[indice]
        return null
    }
}
