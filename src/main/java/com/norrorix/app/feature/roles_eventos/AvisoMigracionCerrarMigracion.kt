/*
 * Wraps the view model's cerrarMigracion call as a no-argument callback.
 */
package com.norrorix.app.feature.roles_eventos

internal class AvisoMigracionCerrarMigracion(
    private val receiver: RolesEventosViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.cerrarMigracion()
    }
}
