package com.norrorix.app.feature.crear_recetas

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

internal class EnfocarFilaCollector(
    private val viewModel: CrearRecetasViewModel,
    private val lista: LazyListState,
    private val scope: CoroutineScope,
    private val focos: Map<Int, FocusRequester>
) : FlowCollector<Int> {
    /**
     * value is an ingredienteId; ids not present in receta are ignored.
     */
    override suspend fun emit(value: Int) {
        val idx = viewModel.receta.indexOfFirst { it.ingredienteId == value }
        if (idx < 0) return
        // El index +1: el ítem 0 del LazyColumn es el encabezado. Se trae la fila
        // a la vista y se enfoca su campo.
        lista.animateScrollToItem(index = idx + 1)
        // Brief pause after scrolling so the row is composed and its FocusRequester attached.
        delay(60)
        // requestFocus throws if the requester is not attached yet; runCatching swallows that, and
        // ids missing from focos are skipped.
        scope.runCatching { focos[value]?.requestFocus() }
    }
}
