/*
 * Dismiss callback for the clear-delivered confirmation: sets the shared flag to false and clears
 * nothing.
 */
package com.norrorix.app.feature.comandas_digitales

import androidx.compose.runtime.MutableState

class CerrarConfirmacionLimpiar(private val confirmandoLimpiar: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        confirmandoLimpiar.value = false
    }
}
