/*
 * Wraps the view model's add-mesa call as a no-argument callback.
 */
package com.norrorix.app.feature.configurar_mesas

internal class AgregarMesaAction(
    private val viewModel: ConfigurarMesasViewModel,
) : () -> Unit {

    override fun invoke() = viewModel.agregarMesa()
}
