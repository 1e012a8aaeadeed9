/*
 * Tap handler that ignores the tap position and runs the select callback stored in
 * seleccionarActual at tap time.
 */
package com.norrorix.app.feature.configurar_mesas

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset

internal class TarjetaMesaSeleccionarTap(
    private val seleccionarActual: State<() -> Unit>,
) : (Offset) -> Unit {

    override fun invoke(it: Offset) {
        seleccionarActual.value.invoke()
    }
}
