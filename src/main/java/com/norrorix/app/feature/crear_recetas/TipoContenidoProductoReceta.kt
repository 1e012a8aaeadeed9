/*
 * Lets a per-product content-type function be looked up by index over items. The function's result
 * may be null and is returned as is.
 */
package com.norrorix.app.feature.crear_recetas

import com.norrorix.app.core.network.ProductoReceta

internal class TipoContenidoProductoReceta(
    private val contentType: (ProductoReceta) -> Any?,
    private val items: List<ProductoReceta>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
