package com.norrorix.app.feature.roles_eventos

/**
 * Dispara "crear rol" en el ViewModel.
 */
internal class PestanaRolesCrearRol(
    private val viewModel: RolesEventosViewModel
) : () -> Unit {
    override fun invoke() {
        // Wraps the call as a plain () -> Unit for callers that expect one.
        viewModel.crearRol()
    }
}
