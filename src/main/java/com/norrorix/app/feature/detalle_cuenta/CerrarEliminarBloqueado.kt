/*
 * Function value that resets the shared eliminarBloqueado flag to false, which recomposes anything
 * reading it.
 */
package com.norrorix.app.feature.detalle_cuenta

import androidx.compose.runtime.MutableState

class CerrarEliminarBloqueado(
    private val eliminarBloqueado: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        eliminarBloqueado.value = false
    }
}
