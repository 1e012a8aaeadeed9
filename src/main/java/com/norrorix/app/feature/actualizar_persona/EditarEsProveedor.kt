package com.norrorix.app.feature.actualizar_persona

/**
 * Each toggle sends editar an update that assigns the value to esProveedor.
 */
internal class EditarEsProveedor(private val viewModel: ActualizarPersonaViewModel) : (Boolean) -> Unit {
    override fun invoke(valor: Boolean) = viewModel.editar(EditarEsProveedorCambio(valor))
}
