package com.norrorix.app.feature.lobby

import androidx.compose.runtime.MutableState

/**
 * onClick lambda para el botón modo plano: invierte el estado.
 */
private class TogglePlanoAction(private val state: MutableState<Boolean>) : () -> Unit {
    /**
     * Each click flips the flag. Writing the state recomposes everything that reads it.
     */
    override fun invoke() { state.value = !state.value }
}
