/*
 * Click handler for adding a floor. With dirty changes it raises the avisoDirty warning instead of
 * opening the new-floor dialog.
 */
package com.norrorix.app.feature.configurar_mesas

import androidx.compose.runtime.MutableState

internal class NuevoPisoClick(
    private val viewModel: ConfigurarMesasViewModel,
    private val avisoDirty: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        if (viewModel.hayDirty) avisoDirty.value = true else viewModel.abrirDialogoNuevoPiso()
    }
}
