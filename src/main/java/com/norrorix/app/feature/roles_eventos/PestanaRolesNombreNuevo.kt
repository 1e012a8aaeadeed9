package com.norrorix.app.feature.roles_eventos

/**
 * Actualiza el nombre del nuevo rol; ignora nombres de más de 60 caracteres.
 */
internal class PestanaRolesNombreNuevo(
    private val viewModel: RolesEventosViewModel
) : (String) -> Unit {
    override fun invoke(nombre: String) {
        // Names over 60 characters are dropped whole, not truncated; exactly 60 passes.
        if (nombre.length <= 60) viewModel.nombreNuevo = nombre
    }
}
