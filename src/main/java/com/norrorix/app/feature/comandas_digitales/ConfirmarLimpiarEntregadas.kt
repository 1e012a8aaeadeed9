/*
 * Confirm callback that hides the confirmation first and then asks the view model to archive the
 * delivered orders; the count or any error arrives later as a notice.
 */
package com.norrorix.app.feature.comandas_digitales

import androidx.compose.runtime.MutableState

class ConfirmarLimpiarEntregadas(
    private val viewModel: ComandasDigitalesViewModel,
    private val confirmandoLimpiar: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        confirmandoLimpiar.value = false
        viewModel.limpiarEntregadas()
    }
}
