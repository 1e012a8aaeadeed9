/*
 * Holds a person for a no-argument callback that passes it to the view model's quitarExcepciones
 * each time it runs.
 */
package com.norrorix.app.feature.roles_eventos

import com.norrorix.app.core.network.PersonaRol
import kotlin.jvm.internal.Lambda

private class DetallePersonaQuitarExcepciones(
    private val viewModel: RolesEventosViewModel,
    private val persona: PersonaRol,
) : Lambda<Unit>(0),
    () -> Unit {
    override fun invoke() = viewModel.quitarExcepciones(persona)
}
