package com.norrorix.app.feature.roles_eventos

import kotlin.jvm.internal.FunctionReferenceImpl

private class AvisoMigracionCerrarMigracion(
    receiver: Any,
) : FunctionReferenceImpl(0, receiver, RolesEventosViewModel::class.java, "cerrarMigracion", "cerrarMigracion()V", 0),
    () -> Unit {
    /**
     * The receiver is stored untyped, so anything other than a RolesEventosViewModel fails this
     * cast at call time.
     */
    override fun invoke() {
        (receiver as RolesEventosViewModel).cerrarMigracion()
    }
}
