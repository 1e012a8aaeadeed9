package com.norrorix.app.feature.registrar_persona

// EditarCampo7 (direccion)
internal class EditarCampo7(
    private val viewModel: RegistrarPersonaViewModel
) : Function1<String, Unit> {
    /**
     * Wraps the raw text so the view model applies it to the form.
     */
    override fun invoke(p1: String) {
        viewModel.editar(EditarCampo7Form(p1))
    }
}
