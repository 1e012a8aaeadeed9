/*
 * Adapts an (index, row) key function to index-only lookup over a fixed row list.
 */
package com.norrorix.app.feature.cotizaciones

internal class FilasIndexedKey(
    private val key: (Int, FilaCotizacion) -> Any,
    private val items: List<FilaCotizacion>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
