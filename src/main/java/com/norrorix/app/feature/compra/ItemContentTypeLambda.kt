/*
 * Gives a null content type for every row, but an index past items still throws.
 */
package com.norrorix.app.feature.compra

internal class ItemContentTypeLambda(private val items: List<FilaCompra>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? { items[index]; return null }
}
