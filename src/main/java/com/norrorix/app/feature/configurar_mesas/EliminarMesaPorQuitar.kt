/*
 * Confirm callback for removing a table: it clears the pending mesaPorQuitar and then asks the
 * view model to delete.
 */
package com.norrorix.app.feature.configurar_mesas

import androidx.compose.runtime.MutableState

internal class EliminarMesaPorQuitar(
    private val viewModel: ConfigurarMesasViewModel,
    private val mesaPorQuitar: MutableState<MesaEditable?>,
) : () -> Unit {
    override fun invoke() {
        mesaPorQuitar.value = null
        // eliminarMesa takes no id, so the view model picks the table from its own state.
        viewModel.eliminarMesa()
    }
}
