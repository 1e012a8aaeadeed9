package com.norrorix.app.feature.actualizar_persona

/**
 * Forwards the esJuridica flag unchanged to cambiarTipoPersona on every invocation.
 */
private class FormularioTipoPersona(private val viewModel: ActualizarPersonaViewModel) : (Boolean) -> Unit {
    override fun invoke(esJuridica: Boolean) {
        viewModel.cambiarTipoPersona(esJuridica)
    }
}
