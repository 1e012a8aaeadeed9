/*
 * Dismiss callback: sets the shared confirmandoEliminar state back to false without deleting
 * anything.
 */
package com.norrorix.app.feature.detalle_domicilio

import androidx.compose.runtime.MutableState

internal class OcultarConfirmacionAction(private val confirmandoEliminar: MutableState<Boolean>) : Function0<Unit> {
    override fun invoke() {
        confirmandoEliminar.value = false
    }
}
