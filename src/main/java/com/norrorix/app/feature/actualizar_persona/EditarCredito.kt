package com.norrorix.app.feature.actualizar_persona

/**
 * Hands editar an update that assigns credito rather than flipping it.
 */
internal class FormularioBandera12(private val viewModel: ActualizarPersonaViewModel) : (Boolean) -> Unit {
    override fun invoke(v: Boolean) = viewModel.editar(FormularioBandera12Cambio(v))
}
