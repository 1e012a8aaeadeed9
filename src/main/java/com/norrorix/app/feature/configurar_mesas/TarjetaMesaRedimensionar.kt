/*
 * Resize-drag handler that marks each pointer change consumed. It then sends the drag offset's x
 * and y to the callback in redimensionarActual.
 */
package com.norrorix.app.feature.configurar_mesas

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange

internal class TarjetaMesaRedimensionar(
    private val redimensionarActual: State<(Float, Float) -> Unit>,
) : (PointerInputChange, Offset) -> Unit {

    override fun invoke(change: PointerInputChange, offset: Offset) {
        change.consume()
        // Reading value per event means the newest resize callback runs, even if it changed
        // mid-gesture.
        redimensionarActual.value.invoke(offset.x, offset.y)
    }
}
