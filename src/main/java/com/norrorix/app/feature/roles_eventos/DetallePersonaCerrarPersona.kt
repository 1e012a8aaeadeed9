/*
 * Wraps the view model's cerrarPersona call as a no-argument callback.
 */
package com.norrorix.app.feature.roles_eventos

private class DetallePersonaCerrarPersona(
    private val receiver: RolesEventosViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.cerrarPersona()
    }
}
