/*
 * No-argument callback that passes the literal "redonda" to the view model's cambiarForma.
 */
package com.norrorix.app.feature.configurar_mesas

internal class CambiarFormaRedondaAction(
    private val viewModel: ConfigurarMesasViewModel,
) : () -> Unit {

    override fun invoke() = viewModel.cambiarForma("redonda")
}
