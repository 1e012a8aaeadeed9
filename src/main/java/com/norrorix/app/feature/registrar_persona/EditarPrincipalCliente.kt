package com.norrorix.app.feature.registrar_persona

// EditarCampo8 (principal_cliente)
private class EditarCampo8(
    private val viewModel: RegistrarPersonaViewModel
) : Function1<String, Unit> {
    /**
     * Wraps the raw text so the view model applies it to the form.
     */
    override fun invoke(p1: String) {
        viewModel.editar(EditarCampo8Form(p1))
    }
}
