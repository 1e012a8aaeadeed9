/*
 * Writes this row's rowId into venceAbierto, replacing any row id it held before.
 */
package com.norrorix.app.feature.compra

import androidx.compose.runtime.MutableState

internal class VenceAbiertoAction(
    private val fila: FilaCompra,
    private val venceAbierto: MutableState<Int?>,
) : () -> Unit {
    override fun invoke() {
        venceAbierto.value = fila.rowId
    }
}
