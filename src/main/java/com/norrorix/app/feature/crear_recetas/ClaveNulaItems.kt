/*
 * A key function that returns null for whatever item it gets.
 */
package com.norrorix.app.feature.crear_recetas

internal object ClaveNulaItems : (Any?) -> Nothing? {
    override fun invoke(everyTileIsTheSame: Any?): Nothing? = null
}
