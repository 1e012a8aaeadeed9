package com.norrorix.app.feature.registrar_persona

// EditarCampo14 (credito)
internal class EditarCampo14(
    private val viewModel: RegistrarPersonaViewModel
) : Function1<Boolean, Unit> {
    /**
     * Passes an explicit value; unlike EditarCampo13, repeating it never flips credito.
     */
    override fun invoke(p1: Boolean) {
        viewModel.editar(EditarCampo14Form(p1))
    }
}
