/*
 * Maps a list index to its item's key; an out-of-range index throws.
 */
package com.norrorix.app.feature.crear_recetas

internal class ClaveItem(private val key: (Any?) -> Any?, private val items: List<Any>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
