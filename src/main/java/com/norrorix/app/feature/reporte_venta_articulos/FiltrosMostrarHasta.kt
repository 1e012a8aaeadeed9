/*
 * No-argument callback that sets the given mostrandoHasta state to true on every call.
 */
package com.norrorix.app.feature.reporte_venta_articulos

import androidx.compose.runtime.MutableState

internal class FiltrosMostrarHasta(private val mostrandoHasta: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        mostrandoHasta.value = true
    }
}
