/*
 * Drag handler that consumes each pointer change. It then forwards the offset's x and y to the
 * move callback held in moverActual.
 */
package com.norrorix.app.feature.configurar_mesas

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange

internal class TarjetaMesaMover(
    private val moverActual: State<(Float, Float) -> Unit>,
) : (PointerInputChange, Offset) -> Unit {

    override fun invoke(change: PointerInputChange, offset: Offset) {
        change.consume()
        // The State is read on every event, so a replaced callback takes effect without building a
        // new handler.
        moverActual.value.invoke(offset.x, offset.y)
    }
}
