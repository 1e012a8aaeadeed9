/*
 * Confirms deletion: it lowers the shared confirmation flag first, then calls eliminarRol on the
 * view model.
 */
package com.norrorix.app.feature.roles_eventos

import androidx.compose.runtime.MutableState

internal class EliminarRolAccion(private val viewModel: RolesEventosViewModel, private val confirmarEliminar: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        confirmarEliminar.value = false
        viewModel.eliminarRol()
    }
}
