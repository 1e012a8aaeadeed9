/*
 * Turns a list index into a key by passing the index and that index's person to the given
 * function.
 */
package com.norrorix.app.feature.detalle_domicilio

import com.norrorix.app.core.network.Persona

private class ResultadosItemKey(
    private val key: (Int, Persona) -> Any,
    private val items: List<Persona>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
