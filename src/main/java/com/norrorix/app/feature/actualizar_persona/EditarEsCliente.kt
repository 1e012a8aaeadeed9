package com.norrorix.app.feature.actualizar_persona

/**
 * Wraps the chosen value in an update and hands it to editar.
 */
internal class FormularioBandera10(private val viewModel: ActualizarPersonaViewModel) : (Boolean) -> Unit {
    override fun invoke(v: Boolean) = viewModel.editar(FormularioBandera10Cambio(v))
}
