package com.norrorix.app.feature.actualizar_persona

/**
 * Each toggle sends editar an update that assigns b11 to v.
 */
internal class FormularioBandera11(private val viewModel: ActualizarPersonaViewModel) : (Boolean) -> Unit {
    override fun invoke(v: Boolean) = viewModel.editar(FormularioBandera11Cambio(v))
}
