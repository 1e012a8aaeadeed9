/*
 * Adapts a per-order key function to an index lookup over a captured list; an index outside the
 * list throws.
 */
package com.norrorix.app.feature.comandas_digitales

import com.norrorix.app.core.network.ComandaDigital

class ClaveDeItem(private val key: (ComandaDigital) -> Any, private val items: List<ComandaDigital>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
