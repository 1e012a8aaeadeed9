/*
 * Click callback that selects one specific table in the view model by its id.
 */
package com.norrorix.app.feature.configurar_mesas

internal class SeleccionarMesa(
    private val viewModel: ConfigurarMesasViewModel,
    private val mesa: MesaEditable,
) : () -> Unit {
    override fun invoke() {
        viewModel.seleccionar(mesa.id)
    }
}
