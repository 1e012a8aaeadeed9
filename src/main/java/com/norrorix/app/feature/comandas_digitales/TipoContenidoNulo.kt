/*
 * Returns null for any input, so every list item gets the same content type.
 */
package com.norrorix.app.feature.comandas_digitales

object TipoContenidoNulo : (Any?) -> Nothing? {
    override fun invoke(index: Any?): Nothing? = null
}
