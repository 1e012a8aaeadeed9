package com.norrorix.app.feature.actualizar_persona

/**
 * Each text change reaches editar as a full replacement of texto3.
 */
internal class EditarNit(private val viewModel: ActualizarPersonaViewModel) : (String) -> Unit {
    override fun invoke(valor: String) = viewModel.editar(FormularioTexto3Cambio(valor))
}
