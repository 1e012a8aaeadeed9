/*
 * Lets a per-row key function be looked up by list index over a fixed row list.
 */
package com.norrorix.app.feature.crear_recetas

internal class ClaveFilaReceta(
    private val key: (FilaReceta) -> Any,
    private val items: List<FilaReceta>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
