/*
 * Sets the shared confirmandoEliminar state to true; OcultarConfirmacionAction and
 * EliminarDomicilioAction reset it.
 */
package com.norrorix.app.feature.detalle_domicilio

import androidx.compose.runtime.MutableState

internal class MostrarConfirmacionAction(private val confirmandoEliminar: MutableState<Boolean>) : Function0<Unit> {
    override fun invoke() {
        confirmandoEliminar.value = true
    }
}
