/*
 * Passes the juridica flag from each call straight to viewModel.cambiarTipoPersona, with no check
 * or change.
 */
package com.norrorix.app.feature.registrar_persona

// CambiarTipoPersona (tipo_persona)
internal class CambiarTipoPersona(
    private val viewModel: RegistrarPersonaViewModel
) : Function1<Boolean, Unit> {
    override fun invoke(juridica: Boolean) {
        viewModel.cambiarTipoPersona(juridica)
    }
}
