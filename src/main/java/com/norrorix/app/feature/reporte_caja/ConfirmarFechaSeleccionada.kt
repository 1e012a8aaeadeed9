package com.norrorix.app.feature.reporte_caja

import androidx.compose.material3.DatePickerState
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset

/**
 * Acción de confirmar del selector de fecha. El selector guarda un instante
 * epoch en milisegundos UTC — se convierte a [LocalDate] antes de devolverlo.
 */
internal class ConfirmarFechaSeleccionada(
    private val estado: DatePickerState,
    private val onConfirmar: (LocalDate) -> Unit,
    private val onCerrar: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        val millis = estado.selectedDateMillis
        if (millis != null) {
            // Read in UTC, not the device zone, so the day doesn't shift: midnight UTC would
            // otherwise become the previous day at UTC-5.
            val fecha = Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC).toLocalDate()
            onConfirmar(fecha)
        } else {
            // With no date picked, confirming only closes.
            onCerrar()
        }
    }
}
