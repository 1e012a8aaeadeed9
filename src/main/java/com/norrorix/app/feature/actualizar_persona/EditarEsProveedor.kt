package com.norrorix.app.feature.actualizar_persona

/**
 * Each toggle sends editar an update that assigns b11 to v.
 */
internal class EditarEsProveedor(private val viewModel: ActualizarPersonaViewModel) : (Boolean) -> Unit {
    override fun invoke(valor: Boolean) = viewModel.editar(FormularioBandera11Cambio(valor))
}
