/*
 * Cancels the discard confirmation by lowering its shared flag, without calling the view model.
 */
package com.norrorix.app.feature.roles_eventos

import androidx.compose.runtime.MutableState

internal class CancelarDescartarAccion(private val confirmarDescartar: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        confirmarDescartar.value = false
    }
}
