/*
 * Adapts a key function that takes both index and article into the index-only key lookup that lazy
 * lists expect.
 */
package com.norrorix.app.feature.detalle_domicilio

import com.norrorix.app.core.network.ArticuloResumen

internal class ArticuloKey(private val key: (Int, ArticuloResumen) -> Any, private val items: List<ArticuloResumen>) : Function1<Int, Any> {
    override fun invoke(i: Int): Any = key(i, items[i])
}
