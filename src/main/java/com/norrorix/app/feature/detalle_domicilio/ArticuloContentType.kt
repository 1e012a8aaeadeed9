/*
 * Gives each lazy list row a content type; every index yields null, so all rows share one type.
 */
package com.norrorix.app.feature.detalle_domicilio

import com.norrorix.app.core.network.ArticuloResumen

internal class ArticuloContentType(private val items: List<ArticuloResumen>): Function1<Int, Any?> {
    override fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}
