package com.norrorix.app.feature.actualizar_persona

/**
 * Each text change reaches editar as a full replacement of direccion.
 */
internal class EditarDireccion(private val viewModel: ActualizarPersonaViewModel) : (String) -> Unit {
    override fun invoke(valor: String) = viewModel.editar(EditarDireccionCambio(valor))
}
