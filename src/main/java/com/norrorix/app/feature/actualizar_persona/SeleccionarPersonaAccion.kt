/*
 * Binds one PersonaFicha at construction and passes it to seleccionar on each invocation.
 */
package com.norrorix.app.feature.actualizar_persona

import com.norrorix.app.core.network.PersonaFicha

internal class SeleccionarPersonaAccion(
    private val viewModel: ActualizarPersonaViewModel,
    private val persona: PersonaFicha,
) : () -> Unit {
    override fun invoke() {
        viewModel.seleccionar(persona)
    }
}
