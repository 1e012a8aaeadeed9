package com.norrorix.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** A server error that asks for an open cash shift (codigo `sin_turno`, whose message names the shift). */
fun esErrorSinTurno(mensaje: String?): Boolean = mensaje?.contains("turno", ignoreCase = true) == true

/** A strip with [mensaje] and a button that opens the cash shifts, so the user can open one. */
@Composable
fun FranjaErrorSinTurno(mensaje: String, onAbrirTurno: () -> Unit, modifier: Modifier = Modifier) {
    Row(
        modifier.fillMaxWidth().background(MaterialTheme.colorScheme.errorContainer).padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(mensaje, Modifier.weight(1f), color = MaterialTheme.colorScheme.onErrorContainer, style = MaterialTheme.typography.bodySmall)
        TextButton(onClick = onAbrirTurno) { Text("Abrir turno") }
    }
}

/** The lobby's banner while no cash shift is open. */
@Composable
fun BannerSinTurno(onAbrirTurno: () -> Unit) =
    FranjaErrorSinTurno("No hay un turno de caja abierto: las ventas no se pueden cobrar.", onAbrirTurno)

/** Asks, after login, to open a cash shift when none is open. */
@Composable
fun ModalSinTurnoDialog(onAbrirCaja: () -> Unit, onCerrar: () -> Unit) {
    AlertDialog(
        onDismissRequest = onCerrar,
        title = { Text("Sin turno de caja") },
        text = { Text("No hay un turno de caja abierto. Ábrelo para poder cobrar las ventas del día.") },
        confirmButton = { Button(onClick = onAbrirCaja) { Text("Abrir caja") } },
        dismissButton = { TextButton(onClick = onCerrar) { Text("Ahora no") } },
    )
}
