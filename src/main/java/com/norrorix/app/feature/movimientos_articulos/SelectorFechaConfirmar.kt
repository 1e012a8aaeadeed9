package com.norrorix.app.feature.movimientos_articulos

import androidx.compose.material3.DatePickerState
import androidx.compose.material3.ExperimentalMaterial3Api
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset

/**
 * Acción "confirmar" del selector de fecha: entrega la fecha elegida o, si no hay ninguna,
 * cierra el selector.
 */
@OptIn(ExperimentalMaterial3Api::class)
fun SelectorFechaConfirmar(
    estado: DatePickerState,
    onConfirmar: (LocalDate) -> Unit,
    onCerrar: () -> Unit
): () -> Unit = {
    val millis = estado.selectedDateMillis
    if (millis != null) {
        // Convertimos la fecha elegida (instante UTC) a la fecha local del día elegido.
        onConfirmar(Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC).toLocalDate())
    } else {
        // With no date selected, confirm acts as cancel: only onCerrar runs and onConfirmar is
        // never called, so callers never receive a missing date.
        onCerrar()
    }
}
