/*
 * No-argument callback that calls guardar on the given view model.
 */
package com.norrorix.app.feature.crear_recetas

internal class GuardarAccion(private val viewModel: CrearRecetasViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.guardar()
    }
}
