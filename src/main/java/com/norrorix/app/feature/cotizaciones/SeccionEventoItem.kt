/*
 * Wraps SeccionEvento as a lazy-list item, wiring onElegirFecha to set the shared fechaAbierta
 * state to true; this class never sets it back.
 */
package com.norrorix.app.feature.cotizaciones

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class SeccionEventoItem(
    private val viewModel: EditorCotizacionViewModel,
    private val fechaAbierta: MutableState<Boolean>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        SeccionEvento(viewModel = viewModel, onElegirFecha = { fechaAbierta.value = true })
    }
}
