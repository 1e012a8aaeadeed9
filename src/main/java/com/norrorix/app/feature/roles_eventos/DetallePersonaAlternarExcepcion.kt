/*
 * Binds a person and key into a one-argument callback that passes each toggled Boolean to the view
 * model's alternarExcepcion.
 */
package com.norrorix.app.feature.roles_eventos

import com.norrorix.app.core.network.PersonaRol
import kotlin.jvm.internal.Lambda

private class DetallePersonaAlternarExcepcion(
    private val viewModel: RolesEventosViewModel,
    private val persona: PersonaRol,
    private val clave: String,
) : Lambda<Unit>(1),
    (Boolean) -> Unit {
    override fun invoke(activa: Boolean) = viewModel.alternarExcepcion(persona, clave, activa)
}
