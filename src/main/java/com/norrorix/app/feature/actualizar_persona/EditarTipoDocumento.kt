package com.norrorix.app.feature.actualizar_persona

/**
 * Each text change reaches editar as a full replacement of texto2.
 */
internal class FormularioTexto2(private val viewModel: ActualizarPersonaViewModel) : (String) -> Unit {
    override fun invoke(v: String) = viewModel.editar(FormularioTexto2Cambio(v))
}
