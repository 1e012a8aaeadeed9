package com.norrorix.app.feature.registrar_persona

// EditarCampo11 (usuario)
private class EditarCampo11(
    private val viewModel: RegistrarPersonaViewModel
) : Function1<Boolean, Unit> {
    /**
     * Passes the chosen flag through, so repeated calls give the same usuario.
     */
    override fun invoke(p1: Boolean) {
        viewModel.editar(EditarCampo11Form(p1))
    }
}
