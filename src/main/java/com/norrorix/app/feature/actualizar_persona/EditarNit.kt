package com.norrorix.app.feature.actualizar_persona

/**
 * Each text change reaches editar as a full replacement of nit.
 */
internal class EditarNit(private val viewModel: ActualizarPersonaViewModel) : (String) -> Unit {
    override fun invoke(valor: String) = viewModel.editar(EditarNitCambio(valor))
}
