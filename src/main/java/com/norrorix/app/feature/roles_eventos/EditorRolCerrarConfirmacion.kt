package com.norrorix.app.feature.roles_eventos

import androidx.compose.runtime.MutableState

/**
 * Cierra el diálogo de confirmación para eliminar un rol.
 */
internal class EditorRolCerrarConfirmacion(
    private val confirmarEliminar: MutableState<Boolean>
) : () -> Unit {
    /**
     * Only hides the dialog by setting the flag to false; no role is deleted here.
     */
    override fun invoke() {
        confirmarEliminar.value = false
    }
}
