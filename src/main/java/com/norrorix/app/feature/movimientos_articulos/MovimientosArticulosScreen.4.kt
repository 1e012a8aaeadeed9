package com.norrorix.app.feature.movimientos_articulos

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norrorix.app.core.network.MovimientoArticulo
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset

@Composable
private fun CampoTexto(valor: String, onCambiar: (String) -> Unit, pista: String) =
    Box(
        Modifier.fillMaxWidth().height(34.dp)
            .border(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.5f), RoundedCornerShape(6.dp)),
        contentAlignment = Alignment.CenterStart
    ) {
        BasicTextField(
            valor, onCambiar, Modifier.fillMaxWidth(),
            textStyle = TextStyle(color = MaterialTheme.colorScheme.onSurface, fontSize = 12.sp),
            singleLine = true, cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
            decorationBox = { campo ->
                Box(Modifier.padding(horizontal = 8.dp)) {
                    // The hint shows only while the value is empty. It is drawn before the field,
                    // so the cursor sits on top of it.
                    if (valor.isEmpty()) Text(pista, color = MaterialTheme.colorScheme.secondary, fontSize = 12.sp, maxLines = 1)
                    campo()
                }
            }
        )
    }

// -- Selector de fecha (calendario) ------------------------------------------------------

@Composable
private fun SelectorFecha(inicial: LocalDate, onConfirmar: (LocalDate) -> Unit, onCerrar: () -> Unit) {
    // The initial date is turned into UTC midnight milliseconds, the form the date picker state
    // holds, so the calendar opens on that same day whatever the device time zone.
    val state = rememberDatePickerState(
        initialSelectedDateMillis = inicial.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
    )
    // The accept action is remembered against the state and both callbacks, so it is rebuilt
    // whenever any of them changes.
    DatePickerDialog(onDismissRequest = onCerrar, confirmButton = {
        val onAceptar = remember(state, onConfirmar, onCerrar) {
            {
                // La fecha elegida viene en milisegundos UTC
                state.selectedDateMillis?.let {
                    // Converted back in UTC to match the line above. Using the local zone could
                    // land on the day before or after the one tapped.
                    onConfirmar(Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate())
                }
                // Closes the dialog even when no date is selected. In that case onConfirmar is
                // never called.
                onCerrar()
            }
        }
        TextButton(onClick = onAceptar) { Text("Aceptar") }
    }, dismissButton = {
        TextButton(onClick = onCerrar) { Text("Cancelar") }
    }) {
        DatePicker(state = state)
    }
}

// -- Utilidades de presentación ----------------------------------------------------------

/** Unidad del artículo precedida de un espacio, o vacío si no tiene unidad. */
private fun unidadDe(m: MovimientoArticulo) = if (m.unidad.isBlank()) "" else " ${m.unidad}"

/** Existencia formateada con su unidad, o "—" si no hay valor. */
private fun existenciaTexto(m: MovimientoArticulo, v: Double?) =
    v?.let { "${formatoCantidad(it)}${unidadDe(m)}" } ?: "—"
