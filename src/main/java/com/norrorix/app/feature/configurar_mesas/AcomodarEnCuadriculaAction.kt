/*
 * Wraps the view model's grid-arrange call as a no-argument callback.
 */
package com.norrorix.app.feature.configurar_mesas

internal class AcomodarEnCuadriculaAction(
    private val viewModel: ConfigurarMesasViewModel,
) : () -> Unit {

    override fun invoke() = viewModel.acomodarEnCuadricula()
}
