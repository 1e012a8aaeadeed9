/*
 * No-argument callback that calls descartar on the given view model.
 */
package com.norrorix.app.feature.crear_recetas

internal class DescartarAccion(private val viewModel: CrearRecetasViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.descartar()
    }
}
