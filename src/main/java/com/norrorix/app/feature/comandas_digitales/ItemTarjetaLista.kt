/*
 * Renders the card for the order at a list index, handing it the management permission, the
 * current time and a move callback bound to that order.
 */
package com.norrorix.app.feature.comandas_digitales

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.norrorix.app.core.network.ComandaDigital

class ItemTarjetaLista(
    private val items: List<ComandaDigital>,
    private val puedeGestionar: Boolean,
    private val ahora: Long,
    private val onMover: (Int, Int) -> Unit
) {
    @Composable
    fun Content(scope: LazyItemScope, i: Int) {
        val digital = items[i]
        // MoverComandaEn fixes this order's id, so the card supplies only the second Int of
        // onMover.
        Tarjeta(digital, puedeGestionar, ahora, MoverComandaEn(onMover, digital))
    }
}
