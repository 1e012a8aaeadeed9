/*
 * Cancel callback that drops the pending table removal by setting mesaPorQuitar to null, without
 * calling the view model.
 */
package com.norrorix.app.feature.configurar_mesas

import androidx.compose.runtime.MutableState

internal class LimpiarMesaPorQuitar(
    private val mesaPorQuitar: MutableState<MesaEditable?>,
) : () -> Unit {
    override fun invoke() {
        mesaPorQuitar.value = null
    }
}
