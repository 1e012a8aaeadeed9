package com.norrorix.app.feature.actualizar_persona

/**
 * Each text change reaches editar as a full replacement of telefono.
 */
internal class EditarTelefono(private val viewModel: ActualizarPersonaViewModel) : (String) -> Unit {
    override fun invoke(valor: String) = viewModel.editar(EditarTelefonoCambio(valor))
}
