package com.norrorix.app.feature.actualizar_persona

/**
 * Each text change reaches editar as a full replacement of texto3.
 */
internal class FormularioTexto3(private val viewModel: ActualizarPersonaViewModel) : (String) -> Unit {
    override fun invoke(v: String) = viewModel.editar(FormularioTexto3Cambio(v))
}
