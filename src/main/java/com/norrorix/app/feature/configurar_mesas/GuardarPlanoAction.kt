/*
 * Wraps the view model's guardarPlano call as a no-argument callback.
 */
package com.norrorix.app.feature.configurar_mesas

internal class GuardarPlanoAction(
    private val viewModel: ConfigurarMesasViewModel,
) : () -> Unit {

    override fun invoke() = viewModel.guardarPlano()
}
