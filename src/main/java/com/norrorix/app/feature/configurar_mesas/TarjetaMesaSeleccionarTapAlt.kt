/*
 * Tap handler that discards the offset and invokes whichever select callback seleccionarActual
 * holds when tapped.
 */
package com.norrorix.app.feature.configurar_mesas

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset

internal class TarjetaMesaSeleccionarTapAlt(
    private val seleccionarActual: State<() -> Unit>,
) : (Offset) -> Unit {

    override fun invoke(it: Offset) {
        seleccionarActual.value.invoke()
    }
}
