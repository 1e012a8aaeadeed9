/*
 * Turns a chosen CampoLinea into the open-cell state by pairing it with this row's rowId, for
 * example 4 to PRECIO.
 */
package com.norrorix.app.feature.cotizaciones

import androidx.compose.runtime.MutableState

internal class SeleccionarCampoAccion(
    private val fila: FilaCotizacion,
    private val celdaAbierta: MutableState<Pair<Int, CampoLinea>?>
) : (CampoLinea) -> Unit {
    override fun invoke(campo: CampoLinea) { celdaAbierta.value = fila.rowId to campo }
}
