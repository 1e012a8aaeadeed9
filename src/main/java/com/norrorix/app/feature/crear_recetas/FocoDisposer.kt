/*
 * Dispose handler that removes a row's FocusRequester from the shared focus map, keyed by
 * ingredienteId, when its effect is disposed.
 */
package com.norrorix.app.feature.crear_recetas

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.focus.FocusRequester

internal class FocoDisposer(
    private val focos: MutableMap<Int, FocusRequester>,
    private val fila: FilaReceta,
) : DisposableEffectResult {
    override fun dispose() {
        focos.remove(fila.ingredienteId)
    }
}
