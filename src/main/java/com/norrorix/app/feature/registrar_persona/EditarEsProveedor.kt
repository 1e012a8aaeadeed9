package com.norrorix.app.feature.registrar_persona

// EditarEsProveedor (proveedor)
internal class EditarEsProveedor(
    private val viewModel: RegistrarPersonaViewModel
) : Function1<Boolean, Unit> {
    /**
     * Passes the chosen flag through, so repeated calls give the same esProveedor.
     */
    override fun invoke(valor: Boolean) {
        viewModel.editar(EditarEsProveedorForm(valor))
    }
}
