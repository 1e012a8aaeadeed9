package com.norrorix.app.feature.registrar_persona

// EditarCampo13 (credito)
internal class EditarCampo13(
    private val viewModel: RegistrarPersonaViewModel
) : Function0<Unit> {
    /**
     * Takes no argument; each call flips credito, so two calls cancel.
     */
    override fun invoke() {
        viewModel.editar(EditarCampo13Form)
    }
}
