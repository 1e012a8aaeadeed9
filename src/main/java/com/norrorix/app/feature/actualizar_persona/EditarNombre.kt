package com.norrorix.app.feature.actualizar_persona

/**
 * Each text change reaches editar as a full replacement of texto4.
 */
internal class FormularioTexto4(private val viewModel: ActualizarPersonaViewModel) : (String) -> Unit {
    override fun invoke(v: String) = viewModel.editar(FormularioTexto4Cambio(v))
}
