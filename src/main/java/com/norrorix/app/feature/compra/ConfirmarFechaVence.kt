package com.norrorix.app.feature.compra

import androidx.compose.material3.DatePickerState
import java.time.Instant
import java.time.ZoneOffset

/**
 * Guarda en la fila la fecha elegida (los milisegundos del selector se interpretan en
 * UTC) como fecha ISO y cierra el selector. Sin fecha elegida sólo cierra.
 */
internal fun confirmarFechaVence(
    estado: DatePickerState,
    onCerrar: () -> Unit,
    viewModel: CompraViewModel,
    fila: FilaCompra
) {
    val seleccion = estado.selectedDateMillis
    if (seleccion != null) {
        // The picker's millis are read in UTC so the day doesn't shift with the device zone.
        // toString yields yyyy-MM-dd.
        val fecha = Instant.ofEpochMilli(seleccion).atZone(ZoneOffset.UTC).toLocalDate().toString()
        viewModel.cambiarFila(fila.rowId, cambiarFechaFila(fecha))
    }
    onCerrar()
}
