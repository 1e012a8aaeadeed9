/*
 * Reads the picker's selected millis and passes their UTC date to onElegir, or calls onCerrar when
 * nothing is selected.
 */
package com.norrorix.app.feature.gastos

import androidx.compose.material3.DatePickerState

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset

class SelectorFechaConfirmAction(
    private val estado: DatePickerState,
    private val onElegir: (LocalDate) -> Unit,
    private val onCerrar: () -> Unit
) : () -> Unit {
    override fun invoke() {
        val millis = estado.selectedDateMillis
        // Converting at UTC rather than the device zone makes 0 millis give 1970-01-01 on every
        // device.
        if (millis != null) onElegir(Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC).toLocalDate())
        else onCerrar()
    }
}
