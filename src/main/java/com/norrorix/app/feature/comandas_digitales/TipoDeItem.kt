/*
 * Adapts a content-type function to an index lookup over a captured list; an out-of-range index
 * throws.
 */
package com.norrorix.app.feature.comandas_digitales

import com.norrorix.app.core.network.ComandaDigital

class TipoDeItem(private val contentType: (Any?) -> Any?, private val items: List<ComandaDigital>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
