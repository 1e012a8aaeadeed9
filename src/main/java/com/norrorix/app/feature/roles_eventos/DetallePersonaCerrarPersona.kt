package com.norrorix.app.feature.roles_eventos

private class DetallePersonaCerrarPersona(
    private val receiver: Any,
) : () -> Unit {
    override fun invoke() {
        (receiver as RolesEventosViewModel).cerrarPersona()
    }
}
