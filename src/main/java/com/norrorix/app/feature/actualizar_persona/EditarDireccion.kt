package com.norrorix.app.feature.actualizar_persona

/**
 * Each text change reaches editar as a full replacement of texto6.
 */
internal class EditarDireccion(private val viewModel: ActualizarPersonaViewModel) : (String) -> Unit {
    override fun invoke(valor: String) = viewModel.editar(FormularioTexto6Cambio(valor))
}
