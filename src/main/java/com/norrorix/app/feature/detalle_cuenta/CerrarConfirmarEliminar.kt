/*
 * Function value that resets the shared confirmandoEliminar flag to false, which recomposes
 * anything reading it.
 */
package com.norrorix.app.feature.detalle_cuenta

import androidx.compose.runtime.MutableState

class CerrarConfirmarEliminar(
    private val confirmandoEliminar: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        confirmandoEliminar.value = false
    }
}
