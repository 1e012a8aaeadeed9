package com.norrorix.app.feature.registrar_persona

// EditarCampo2 (correo)
internal class EditarCampo2(
    private val viewModel: RegistrarPersonaViewModel
) : Function1<String, Unit> {
    /**
     * Wraps the raw text in a form edit instead of changing state here.
     */
    override fun invoke(p1: String) {
        viewModel.editar(EditarCampo2Form(p1))
    }
}
