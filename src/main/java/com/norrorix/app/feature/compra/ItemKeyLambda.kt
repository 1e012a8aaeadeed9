/*
 * Adapts an (index, row) key function to the index-only key a lazy list asks for.
 */
package com.norrorix.app.feature.compra

internal class ItemKeyLambda(
    private val key: (Int, FilaCompra) -> Any,
    private val items: List<FilaCompra>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key.invoke(index, items[index])
}
