package com.norrorix.app.feature.roles_eventos

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The name and "cerrarPersona()V" descriptor strings passed here must match the cerrarPersona
 * method that invoke calls.
 */
private class DetallePersonaCerrarPersona(
    receiver: Any,
) : FunctionReferenceImpl(0, receiver, RolesEventosViewModel::class.java, "cerrarPersona", "cerrarPersona()V", 0),
    () -> Unit {
    override fun invoke() {
        (receiver as RolesEventosViewModel).cerrarPersona()
    }
}
