/*
 * No-argument callback that calls the view model's guardar each time it is invoked.
 */
package com.norrorix.app.feature.actualizar_persona

internal class GuardarAccion(private val viewModel: ActualizarPersonaViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.guardar()
    }
}
