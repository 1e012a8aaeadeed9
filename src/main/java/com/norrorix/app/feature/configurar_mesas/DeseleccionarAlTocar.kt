/*
 * Tap handler that ignores the tap position and clears the table selection by passing null to
 * seleccionar.
 */
package com.norrorix.app.feature.configurar_mesas

import androidx.compose.ui.geometry.Offset

internal class DeseleccionarAlTocar(
    private val viewModel: ConfigurarMesasViewModel,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        viewModel.seleccionar(null)
    }
}
