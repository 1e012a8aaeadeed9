package com.norrorix.app.feature.roles_eventos

internal class AvisoMigracionCerrarMigracion(
    private val receiver: Any,
) : () -> Unit {
    /**
     * The receiver is stored untyped, so anything other than a RolesEventosViewModel fails this
     * cast at call time.
     */
    override fun invoke() {
        (receiver as RolesEventosViewModel).cerrarMigracion()
    }
}
