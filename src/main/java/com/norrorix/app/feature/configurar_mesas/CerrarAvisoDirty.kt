/*
 * Callback that dismisses the dirty-state warning by setting the shared avisoDirty flag back to
 * false.
 */
package com.norrorix.app.feature.configurar_mesas

import androidx.compose.runtime.MutableState

internal class CerrarAvisoDirty(
    private val avisoDirty: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        avisoDirty.value = false
    }
}
