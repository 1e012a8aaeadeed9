package com.norrorix.app.feature.registrar_persona

// EditarCampo12 (proveedor)
internal class EditarCampo12(
    private val viewModel: RegistrarPersonaViewModel
) : Function1<Boolean, Unit> {
    /**
     * Passes the chosen flag through, so repeated calls give the same esProveedor.
     */
    override fun invoke(p1: Boolean) {
        viewModel.editar(EditarCampo12Form(p1))
    }
}
