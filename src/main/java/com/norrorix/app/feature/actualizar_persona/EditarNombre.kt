package com.norrorix.app.feature.actualizar_persona

/**
 * Each text change reaches editar as a full replacement of texto4.
 */
internal class EditarNombre(private val viewModel: ActualizarPersonaViewModel) : (String) -> Unit {
    override fun invoke(valor: String) = viewModel.editar(FormularioTexto4Cambio(valor))
}
