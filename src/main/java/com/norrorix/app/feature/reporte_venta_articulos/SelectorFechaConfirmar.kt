package com.norrorix.app.feature.reporte_venta_articulos

import androidx.compose.material3.DatePickerState

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset

/**
 * Runs on confirm; exactly one of onConfirmar or onCerrar is called.
 */
internal class SelectorFechaConfirmar(private val estado: DatePickerState, private val onConfirmar: (LocalDate) -> Unit, private val onCerrar: () -> Unit) : () -> Unit {
    override fun invoke() {
        // El DatePicker devuelve el dia elegido a medianoche UTC: se convierte
        // a LocalDate en UTC para conservar exactamente el dia de calendario.
        val seleccionado = estado.selectedDateMillis
        if (seleccionado != null) {
            // For example, 0 ms becomes 1970-01-01 whatever the device zone.
            val dia = Instant.ofEpochMilli(seleccionado).atZone(ZoneOffset.UTC).toLocalDate()
            onConfirmar(dia)
        } else {
            // With no day selected, confirming just closes the picker.
            onCerrar()
        }
    }
}
