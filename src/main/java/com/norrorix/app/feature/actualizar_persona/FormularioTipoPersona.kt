/*
 * Forwards the chosen person type to cambiarTipoPersona as the esJuridica flag.
 */
package com.norrorix.app.feature.actualizar_persona

internal class FormularioTipoPersona(private val viewModel: ActualizarPersonaViewModel) : (Boolean) -> Unit {
    override fun invoke(esJuridica: Boolean) {
        viewModel.cambiarTipoPersona(esJuridica)
    }
}
