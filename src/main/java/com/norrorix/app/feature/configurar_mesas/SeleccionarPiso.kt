/*
 * Floor-tab click callback that asks the view model to switch to this floor and raises the
 * avisoDirty warning when it refuses.
 */
package com.norrorix.app.feature.configurar_mesas

import androidx.compose.runtime.MutableState

import com.norrorix.app.core.network.Piso

internal class SeleccionarPiso(
    private val viewModel: ConfigurarMesasViewModel,
    private val piso: Piso,
    private val avisoDirty: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        val ok = viewModel.seleccionarPiso(piso.id)
        // Only a false result from seleccionarPiso triggers the warning. On true, nothing more is
        // done here.
        if (!ok) avisoDirty.value = true
    }
}
