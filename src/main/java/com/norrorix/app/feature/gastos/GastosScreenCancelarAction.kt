/*
 * Callback that sets porEliminar to null, dropping the pending Gasto without calling the view
 * model.
 */
package com.norrorix.app.feature.gastos

import androidx.compose.runtime.MutableState

import com.norrorix.app.core.network.Gasto

class GastosScreenCancelarAction(
    private val porEliminar: MutableState<Gasto?>
) : () -> Unit {
    override fun invoke() {
        porEliminar.value = null
    }
}
