/*
 * Confirms a discard: it lowers the shared confirmation flag first, then calls cerrarRol on the
 * view model.
 */
package com.norrorix.app.feature.roles_eventos

import androidx.compose.runtime.MutableState

internal class DescartarRolAccion(private val viewModel: RolesEventosViewModel, private val confirmarDescartar: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        confirmarDescartar.value = false
        viewModel.cerrarRol()
    }
}
