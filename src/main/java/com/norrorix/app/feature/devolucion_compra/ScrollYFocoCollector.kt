/*
 * On each emitted signal, scrolls the list and then moves keyboard focus to the reason field.
 */
package com.norrorix.app.feature.devolucion_compra

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

/** Desplaza la lista tras las filas y lleva el foco al motivo. */
internal class ScrollYFocoCollector(
    private val lista: LazyListState,
    private val viewModel: DevolucionCompraViewModel,
    private val scope: CoroutineScope,
    private val focoMotivo: FocusRequester,
) : FlowCollector<Unit> {
    override suspend fun emit(unit: Unit) {
        // The target index is the row count plus three, so five rows scroll to item 8.
        lista.animateScrollToItem(viewModel.filas.size + 3)
        delay(60)
        // A failed focus request is swallowed, so the collector keeps running.
        runCatching { focoMotivo.requestFocus() }
    }
}
