/*
 * Keys each domicilio list item by its id and ignores the index.
 */
package com.norrorix.app.feature.domicilios

import com.norrorix.app.core.network.DomicilioResumen

internal object IdDomicilioClave : (Int, DomicilioResumen) -> Any {
    override fun invoke(_indice: Int, item: DomicilioResumen): Any = item.id
}
