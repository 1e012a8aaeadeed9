/*
 * Clears porEliminar, then passes viewModel.eliminar the Gasto captured at construction, not the
 * value held in porEliminar.
 */
package com.norrorix.app.feature.gastos

import androidx.compose.runtime.MutableState

import com.norrorix.app.core.network.Gasto

class GastosScreenEliminarAction(
    private val viewModel: GastosViewModel,
    private val gasto: Gasto,
    private val porEliminar: MutableState<Gasto?>
) : () -> Unit {
    override fun invoke() {
        porEliminar.value = null; viewModel.eliminar(gasto)
    }
}
