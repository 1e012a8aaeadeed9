/*
 * Maps a list index to the key that key computes from that index and its item.
 */
package com.norrorix.app.feature.domicilios

class ClaveIndexada(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(indice: Int): Any? = key(indice, items[indice])
}
