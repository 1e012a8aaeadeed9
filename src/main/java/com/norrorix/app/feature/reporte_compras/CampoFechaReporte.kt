package com.norrorix.app.feature.reporte_compras

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norrorix.app.R
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

private val FORMATO_FECHA = DateTimeFormatter.ofPattern("dd/MM/yyyy")

/**
 * Campo de fecha de los reportes de compras, devoluciones y cuentas: al tocarlo abre el selector.
 * Con [permiteVacia] el selector ofrece "Sin fecha", que deja ese lado del rango sin acotar.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun CampoFechaReporte(
    etiqueta: String,
    fecha: LocalDate?,
    onCambiar: (LocalDate?) -> Unit,
    modifier: Modifier = Modifier,
    permiteVacia: Boolean = false,
) {
    var abierto by remember { mutableStateOf(false) }
    Column(modifier) {
        Text(etiqueta, fontSize = 10.sp, color = MaterialTheme.colorScheme.secondary)
        Spacer(Modifier.height(2.dp))
        Surface(
            onClick = { abierto = true },
            shape = RoundedCornerShape(6.dp),
            modifier = Modifier.fillMaxWidth().height(34.dp)
                .border(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.5f), RoundedCornerShape(6.dp)),
        ) {
            Box(contentAlignment = Alignment.CenterStart, modifier = Modifier.padding(horizontal = 8.dp)) {
                Text(fecha?.format(FORMATO_FECHA) ?: stringResource(R.string.rep_sin_fecha), fontSize = 12.sp)
            }
        }
    }
    if (abierto) {
        // El selector trabaja en milisegundos de medianoche UTC: así no se corre el día con la zona.
        val estado = rememberDatePickerState(
            initialSelectedDateMillis = fecha?.atStartOfDay(ZoneOffset.UTC)?.toInstant()?.toEpochMilli(),
        )
        DatePickerDialog(
            onDismissRequest = { abierto = false },
            confirmButton = {
                TextButton(onClick = {
                    estado.selectedDateMillis?.let { onCambiar(Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate()) }
                    abierto = false
                }) { Text(stringResource(R.string.aceptar)) }
            },
            dismissButton = {
                TextButton(onClick = {
                    if (permiteVacia) onCambiar(null)
                    abierto = false
                }) { Text(stringResource(if (permiteVacia) R.string.rep_sin_fecha else R.string.cancelar)) }
            },
        ) {
            DatePicker(state = estado)
        }
    }
}
