/*
 * Shows a date picker dialog for the quote's event date, preselecting inicial, and writes the
 * result into viewModel.eventoFecha. Confirming stores the picked day and removing sets it to
 * null. Closing, whether by the close button or by dismissing the dialog, leaves the date
 * unchanged. Every path ends in onCerrar.
 */
package com.norrorix.app.feature.cotizaciones

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.norrorix.app.R
import java.time.LocalDate

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun SelectorFechaEvento(
    inicial: LocalDate?,
    viewModel: EditorCotizacionViewModel,
    onCerrar: () -> Unit,
) {
    // The picker works in epoch milliseconds, so the day is converted at UTC midnight. A null
    // inicial leaves nothing preselected.
    val estado = rememberDatePickerState(
        initialSelectedDateMillis = inicial
            ?.atStartOfDay(java.time.ZoneOffset.UTC)
            ?.toInstant()
            ?.toEpochMilli(),
    )
    DatePickerDialog(
        onDismissRequest = onCerrar,
        confirmButton = {
            androidx.compose.material3.TextButton(
                onClick = {
                    estado.selectedDateMillis?.let {
                        // Converting back also uses UTC, so the day round-trips unchanged whatever
                        // the device time zone. If no day is selected, the date keeps its value
                        // and the dialog still closes.
                        viewModel.eventoFecha =
                            java.time.Instant.ofEpochMilli(it)
                                .atZone(java.time.ZoneOffset.UTC)
                                .toLocalDate()
                    }
                    onCerrar()
                },
            ) { Text(stringResource(R.string.cot_evento_listo)) }
        },
        dismissButton = {
            Row {
                // Unlike the plain close button next to it, this one clears the event date before
                // closing.
                androidx.compose.material3.TextButton(
                    onClick = { viewModel.eventoFecha = null; onCerrar() },
                ) { Text(stringResource(R.string.cot_evento_quitar)) }
                androidx.compose.material3.TextButton(onClick = onCerrar) {
                    Text(stringResource(R.string.cot_cerrar_modal))
                }
            }
        },
    ) {
        androidx.compose.material3.DatePicker(state = estado)
    }
}
