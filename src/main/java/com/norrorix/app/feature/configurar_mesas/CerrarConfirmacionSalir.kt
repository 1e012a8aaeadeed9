/*
 * Callback that closes the exit confirmation by clearing the shared confirmarSalir flag, which
 * SalirConControlCambios sets when changes are dirty.
 */
package com.norrorix.app.feature.configurar_mesas

import androidx.compose.runtime.MutableState

internal class CerrarConfirmacionSalir(
    private val confirmarSalir: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        confirmarSalir.value = false
    }
}
