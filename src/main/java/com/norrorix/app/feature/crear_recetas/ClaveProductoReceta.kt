/*
 * Lets a per-product key function be looked up by list index. The index must lie within items, or
 * the list access throws.
 */
package com.norrorix.app.feature.crear_recetas

import com.norrorix.app.core.network.ProductoReceta

internal class ClaveProductoReceta(
    private val key: (ProductoReceta) -> Any,
    private val items: List<ProductoReceta>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
