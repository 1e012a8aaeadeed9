/*
 * Confirmed-exit callback that clears confirmarSalir before calling onVolver, so the confirmation
 * flag is reset as navigation proceeds.
 */
package com.norrorix.app.feature.configurar_mesas

import androidx.compose.runtime.MutableState

internal class SalirYVolver(
    private val onVolver: () -> Unit,
    private val confirmarSalir: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        confirmarSalir.value = false
        onVolver()
    }
}
