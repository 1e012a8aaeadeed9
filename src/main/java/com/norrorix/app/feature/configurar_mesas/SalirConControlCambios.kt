/*
 * Back handler that leaves through onVolver when the view model reports no dirty changes.
 * Otherwise it only opens the exit confirmation by setting confirmarSalir, and SalirYVolver or
 * CerrarConfirmacionSalir resolve it.
 */
package com.norrorix.app.feature.configurar_mesas

import androidx.compose.runtime.MutableState

internal class SalirConControlCambios(
    private val viewModel: ConfigurarMesasViewModel,
    private val onVolver: () -> Unit,
    private val confirmarSalir: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        if (viewModel.hayDirty) {
            confirmarSalir.value = true
        } else {
            onVolver()
        }
    }
}
