package com.norrorix.app.feature.movimientos_articulos

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.norrorix.app.R
import java.time.format.DateTimeFormatter

/**
 * Must be assigned before Filtros first composes; reading a lateinit property before that throws
 * UninitializedPropertyAccessException.
 */
private lateinit var FORMATO_FECHA: DateTimeFormatter

@Composable
private fun Filtros(vm: MovimientosArticulosViewModel) {
    // Plain remember, so an open picker or menu closes again after a configuration change.
    var mostrandoDesde by remember { mutableStateOf(false) }
    var mostrandoHasta by remember { mutableStateOf(false) }
    var mostrandoMotivo by remember { mutableStateOf(false) }

    // Panel resumido (Fecha Desde / Hasta / Motivo / Buscar).
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.25f)
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                CampoToque(
                    etiqueta = stringResource(R.string.mov_art_desde),
                    valor = vm.desde.format(FORMATO_FECHA),
                    onClic = { mostrandoDesde = true },
                    modifier = Modifier.weight(1f)
                )
                CampoToque(
                    etiqueta = stringResource(R.string.mov_art_hasta),
                    valor = vm.hasta.format(FORMATO_FECHA),
                    onClic = { mostrandoHasta = true },
                    modifier = Modifier.weight(1f)
                )
            }
            Spacer(Modifier.height(6.dp))
            // The Box anchors the dropdown to the motivo field rather than to the panel.
            Box(contentAlignment = Alignment.TopStart) {
                CampoToque(
                    etiqueta = stringResource(R.string.mov_art_motivo),
                    valor = if (vm.motivo.isEmpty()) stringResource(R.string.mov_art_motivo_todos) else motivoTexto(vm.motivo),
                    onClic = { mostrandoMotivo = true },
                    modifier = Modifier.fillMaxWidth(),
                    seleccion = true
                )
                DropdownMenu(expanded = mostrandoMotivo, onDismissRequest = { mostrandoMotivo = false }) {
                    // An empty motivo means "all motives", matching the isEmpty check that shows
                    // the same label in the field.
                    DropdownMenuItem(text = { Text(stringResource(R.string.mov_art_motivo_todos)) }, onClick = { vm.cambiarMotivo(""); mostrandoMotivo = false })
                    // The chosen motive is stored by its nombre, and the field shows it through
                    // motivoTexto.
                    MotivoMovimiento.ordenados().forEach { m -> DropdownMenuItem(text = { Text(motivoTexto(m.nombre)) }, onClick = { vm.cambiarMotivo(m.nombre); mostrandoMotivo = false }) }
                }
            }
            Spacer(Modifier.height(6.dp))
            Etiqueta(stringResource(R.string.mov_art_buscar))
            // Typing only updates the filter text; nothing is loaded until the button is pressed.
            CampoTexto(valor = vm.buscar, onValor = { vm.buscar = it }, pista = stringResource(R.string.mov_art_buscar_pista))
            Spacer(Modifier.height(8.dp))
            Button(
                onClick = { vm.cargar() },
                modifier = Modifier.fillMaxWidth().height(36.dp),
                shape = RoundedCornerShape(6.dp),
                contentPadding = PaddingValues(vertical = 0.dp)
            ) { Text(stringResource(R.string.mov_art_buscar)) }
        }
    }

    // The date is changed before cargar() so the reload uses the new range. Unlike motivo and
    // search text, confirming a date reloads at once.
    if (mostrandoDesde) SelectorFecha(vm.desde, onConfirmar = { vm.cambiarDesde(it); vm.cargar(); mostrandoDesde = false }, onCancelar = { mostrandoDesde = false })
    if (mostrandoHasta) SelectorFecha(vm.hasta, onConfirmar = { vm.cambiarHasta(it); vm.cargar(); mostrandoHasta = false }, onCancelar = { mostrandoHasta = false })
}
