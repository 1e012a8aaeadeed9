/*
 * Stores this row's rowId with the given field in celdaAbierta, replacing any pair held before.
 */
package com.norrorix.app.feature.compra

import androidx.compose.runtime.MutableState

internal class SeleccionarCeldaAction(
    private val fila: FilaCompra,
    private val celdaAbierta: MutableState<Pair<Int, CampoCelda>?>,
) : (CampoCelda) -> Unit {
    override fun invoke(campo: CampoCelda) {
        celdaAbierta.value = fila.rowId to campo
    }
}
