package com.norrorix.app.feature.registrar_persona

// EditarCampo5 (departamento)
private class EditarCampo5(
    private val viewModel: RegistrarPersonaViewModel
) : Function1<String, Unit> {
    /**
     * Wraps the raw text so the view model applies it to the form.
     */
    override fun invoke(p1: String) {
        viewModel.editar(EditarCampo5Form(p1))
    }
}
