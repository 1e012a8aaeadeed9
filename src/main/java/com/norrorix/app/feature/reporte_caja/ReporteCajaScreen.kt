/*
 * Renders the cash report screen. It has a fixed top bar with a back action and a scrolling column
 * holding a from/to date filter. Below the filter it shows either a spinner, an error message or
 * the report body, chosen from the view model's state. Confirming a date in either dialog stores
 * it through the view model and calls cargar right away, so each change reloads the report with no
 * separate apply step. The report body draws three sections from ReporteCaja: cash flow rows, a
 * per-method table whose header and rows share column weights, and a pendientes box shown only
 * when that list has entries.
 */
package com.norrorix.app.feature.reporte_caja

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.norrorix.app.R
import com.norrorix.app.core.moneda.Moneda
import com.norrorix.app.core.network.FilaFlujoCaja
import com.norrorix.app.core.network.FilaMetodoCaja
import com.norrorix.app.core.network.ReporteCaja
import com.norrorix.app.ui.theme.fiushDanger
import com.norrorix.app.ui.theme.fiushMesaLibre
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * Two-digit day and month and a four-digit year separated by slashes, with single-digit days and
 * months zero-padded; used only for the text inside the date fields.
 */
private val FORMATO_FECHA_CORTA = DateTimeFormatter.ofPattern("dd/MM/yyyy")

/**
 * Every amount on this screen is turned into text here, so all rows and table columns share the
 * formatting of Moneda.formatear.
 */
private fun formatoMoneda(valor: Double): String = Moneda.formatear(valor)

/**
 * Pantalla del reporte de caja: filtro de fechas y contenido del reporte.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReporteCajaScreen(onVolver: () -> Unit, viewModel: ReporteCajaViewModel = viewModel()) {
    // The top bar sits outside the scrolling column, so it stays fixed while the filter and report
    // scroll beneath it.
    Column(modifier = Modifier.fillMaxSize()) {
        TopAppBar(
            title = { Text(stringResource(R.string.opciones_reporte_caja)) },
            navigationIcon = {
                IconButton(onClick = onVolver) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.comun_volver))
                }
            },
        )

        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 8.dp, vertical = 8.dp),
        ) {
            // The filter is drawn in every state, so dates can be changed while a load is running
            // or after an error.
            FiltroFechas(viewModel)
            Spacer(Modifier.height(10.dp))

            // Branch order sets priority: while cargando is true the spinner hides any error or
            // earlier report, and an error hides a report. If none of the three holds, nothing is
            // drawn below the filter.
            when {
                viewModel.cargando -> {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(32.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        CircularProgressIndicator()
                    }
                }
                // mensajeError is read again with an elvis fallback rather than relying on a smart
                // cast from the check above.
                viewModel.mensajeError != null -> Text(viewModel.mensajeError ?: "", color = fiushDanger)
                viewModel.reporte != null -> ContenidoReporte(viewModel.reporte!!)
            }
        }
    }
}

@Composable
private fun FiltroFechas(model: ReporteCajaViewModel) {
    // Dialog visibility is local UI state kept with remember, not in the view model, so an open
    // dialog is not restored once this composable leaves composition or the activity is recreated.
    var mostrandoDesde by remember { mutableStateOf(false) }
    var mostrandoHasta by remember { mutableStateOf(false) }

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Both fields take weight 1f, so they split the row width equally after the 8 dp gap.
        CampoFecha(
            etiqueta = stringResource(R.string.reporte_caja_desde),
            fecha = model.desde,
            onClick = { mostrandoDesde = true },
            modifier = Modifier.weight(1f),
        )
        CampoFecha(
            etiqueta = stringResource(R.string.reporte_caja_hasta),
            fecha = model.hasta,
            onClick = { mostrandoHasta = true },
            modifier = Modifier.weight(1f),
        )
    }

    // On confirm the new date is stored before cargar runs, so the reload sees the updated range.
    // The flag is cleared last, which removes the dialog from composition.
    if (mostrandoDesde) {
        SelectorFecha(
            fecha = model.desde,
            onConfirmar = {
                model.cambiarDesde(it)
                model.cargar()
                mostrandoDesde = false
            },
            onCerrar = { mostrandoDesde = false },
        )
    }
    // Same sequence as the start date, applied to hasta through cambiarHasta.
    if (mostrandoHasta) {
        SelectorFecha(
            fecha = model.hasta,
            onConfirmar = {
                model.cambiarHasta(it)
                model.cargar()
                mostrandoHasta = false
            },
            onCerrar = { mostrandoHasta = false },
        )
    }
}

@Composable
private fun CampoFecha(
    etiqueta: String,
    fecha: LocalDate,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier) {
        Text(
            text = etiqueta,
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.secondary,
            fontSize = 10.sp,
        )
        Spacer(Modifier.height(2.dp))
        // The clickable Surface acts as the field. The border uses the same 6 dp rounding as the
        // shape, so the outline follows the surface's corners.
        Surface(
            onClick = onClick,
            shape = RoundedCornerShape(6.dp),
            modifier = Modifier
                .fillMaxWidth()
                .height(34.dp)
                .border(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.5f), RoundedCornerShape(6.dp)),
        ) {
            Box(
                contentAlignment = Alignment.CenterStart,
                modifier = Modifier.padding(horizontal = 8.dp),
            ) {
                Text(fecha.format(FORMATO_FECHA_CORTA), fontSize = 12.sp)
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SelectorFecha(
    fecha: LocalDate,
    onConfirmar: (LocalDate) -> Unit,
    onCerrar: () -> Unit,
) {
    // Material3's DatePicker reads and reports selected millis as UTC dates. Starting from UTC
    // midnight of the given LocalDate therefore keeps the preselected day from shifting in time
    // zones away from UTC.
    val state = rememberDatePickerState(
        initialSelectedDateMillis = fecha.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(),
    )
    // Tapping outside the dialog and the cancel button both call only onCerrar, leaving the stored
    // date unchanged. The apply button's handler comes from ConfirmarFechaSeleccionada, built from
    // the picker state and both callbacks.
    DatePickerDialog(
        onDismissRequest = onCerrar,
        confirmButton = {
            TextButton(onClick = ConfirmarFechaSeleccionada(state, onConfirmar, onCerrar)) {
                Text(stringResource(R.string.reporte_caja_aplicar))
            }
        },
        dismissButton = {
            TextButton(onClick = onCerrar) { Text(stringResource(R.string.btn_cancelar)) }
        },
    ) {
        DatePicker(state = state)
    }
}

@Composable
private fun ContenidoReporte(caja: ReporteCaja) {
    Column {
        // ---------- Flujo de caja ----------
        Spacer(Modifier.height(12.dp))
        Text(
            text = stringResource(R.string.reporte_caja_flujo_titulo),
            fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.primary,
            fontSize = 14.sp,
        )
        Spacer(Modifier.height(4.dp))
        HorizontalDivider(
            thickness = 1.dp,
            color = MaterialTheme.colorScheme.primary.copy(alpha = 0.4f),
        )
        // A light divider is drawn only between rows (i > 0), because the heavier primary divider
        // above already separates the first row from the title.
        caja.flujo.forEachIndexed { i, fila ->
            if (i > 0) {
                HorizontalDivider(
                    color = MaterialTheme.colorScheme.outline.copy(alpha = 0.12f),
                )
            }
            FilaFlujo(fila)
        }

        // ---------- Resumen por método ----------
        Spacer(Modifier.height(12.dp))
        Text(
            stringResource(R.string.reporte_caja_metodos_titulo),
            fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.primary,
            fontSize = 14.sp,
        )
        Spacer(Modifier.height(4.dp))
        // An empty method list replaces the whole table, header included, with a single
        // secondary-colored message.
        if (caja.porMetodo.isEmpty()) {
            Text(
                stringResource(R.string.reporte_caja_sin_movimientos),
                color = MaterialTheme.colorScheme.secondary,
            )
        } else {
            EncabezadoMetodos()
            HorizontalDivider(
                thickness = 1.dp,
                color = MaterialTheme.colorScheme.primary.copy(alpha = 0.4f),
            )
            // par is true for even indices, so the first row (index 0) is shaded and shading
            // alternates from there. Unlike the flow list, a divider follows every row, the last
            // one included.
            caja.porMetodo.forEachIndexed { i, fila ->
                FilaMetodo(fila, par = i % 2 == 0)
                HorizontalDivider(
                    color = MaterialTheme.colorScheme.outline.copy(alpha = 0.12f),
                )
            }
        }

        // ---------- Pendientes de cobro ----------
        if (caja.pendientes.isNotEmpty()) {
            // The pendientes box is skipped entirely when the list is empty. Each entry is printed
            // as a bullet line from its string form.
            Spacer(Modifier.height(16.dp))
            Surface(
                shape = RoundedCornerShape(8.dp),
                color = fiushDanger.copy(alpha = 0.12f),
            ) {
                Column(Modifier.padding(12.dp)) {
                    Text(
                        stringResource(R.string.reporte_caja_pendientes_titulo),
                        fontWeight = FontWeight.Bold,
                    )
                    caja.pendientes.forEach { Text("• $it", fontSize = 13.sp) }
                }
            }
        }

        // Trailing space keeps the last section clear of the bottom edge when scrolled to the end.
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Maps a row key from the report to its label resource. Keys are matched exactly, case included.
 */
private fun etiquetaFlujo(clave: String): Int = when (clave) {
    "aEntregar" -> R.string.reporte_caja_row_a_entregar
    "efectivoInicial" -> R.string.reporte_caja_row_efectivo_inicial
    "sumasBase" -> R.string.reporte_caja_row_sumas_base
    "ventasEfectivo" -> R.string.reporte_caja_row_ventas_efectivo
    "gastos" -> R.string.reporte_caja_row_gastos
    "compras" -> R.string.reporte_caja_row_compras
    "devolucionesCompra" -> R.string.reporte_caja_row_devoluciones_compra
    "retiros" -> R.string.reporte_caja_row_retiros
    "totalEnCaja" -> R.string.reporte_caja_row_total_en_caja
    else -> R.string.reporte_caja_row_efectivo_inicial
}

@Composable
private fun FilaFlujo(caja: FilaFlujoCaja) {
    // signo drives styling. "total" marks the summary row, with a bold label and a bold amount in
    // the neutral color. "entrada" and "salida" color the amount, and any other value uses
    // onSurface.
    val esTotal = caja.signo == "total"
    val color = when (caja.signo) {
        "entrada" -> fiushMesaLibre
        "salida" -> fiushDanger
        else -> MaterialTheme.colorScheme.onSurface
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 4.dp, vertical = 5.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                text = stringResource(etiquetaFlujo(caja.clave)),
                fontWeight = if (esTotal) FontWeight.Bold else FontWeight.Normal,
                fontSize = 13.sp,
            )
            // A pendiente row shows the no-data label instead of an amount, so valor is not
            // displayed for that row at all.
            if (caja.pendiente) {
                Text(
                    text = stringResource(R.string.reporte_caja_sin_datos),
                    color = MaterialTheme.colorScheme.secondary,
                    fontStyle = FontStyle.Italic,
                )
            } else {
                Text(
                    text = formatoMoneda(caja.valor),
                    color = if (esTotal) MaterialTheme.colorScheme.onSurface else color,
                    fontWeight = if (esTotal) FontWeight.Bold else FontWeight.SemiBold,
                )
            }
        }
    }
}

@Composable
private fun EncabezadoMetodos() {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 4.dp, vertical = 5.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // The 1.3f spacer matches the name column weight in FilaMetodo. With 1.3 + 3 × 1 = 4.3
        // total weight, the name takes about 30% of the width and each amount column about 23%,
        // which keeps each header above its values.
        Spacer(Modifier.weight(1.3f))
        listOf(
            R.string.reporte_caja_col_entradas,
            R.string.reporte_caja_col_salidas,
            R.string.reporte_caja_col_neto,
        ).forEach { txt ->
            Text(
                text = stringResource(txt),
                modifier = Modifier.weight(1f),
                fontWeight = FontWeight.Bold,
                fontSize = 11.sp,
                textAlign = TextAlign.End,
                color = MaterialTheme.colorScheme.primary,
                maxLines = 1,
            )
        }
    }
}

@Composable
private fun FilaMetodo(caja: FilaMetodoCaja, par: Boolean) {
    // background comes before padding in the modifier chain, so the alternating shade also fills
    // the padded area around the cells.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                if (par) MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.25f)
                else Color.Transparent,
            )
            .padding(horizontal = 4.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Method names are uppercased and cut with an ellipsis on one line, so a long name never
        // pushes the amount columns out of alignment.
        Text(
            text = caja.nombre.uppercase(),
            fontWeight = FontWeight.Bold,
            fontSize = 12.sp,
            modifier = Modifier.weight(1.3f),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Text(
            text = formatoMoneda(caja.entradas),
            modifier = Modifier.weight(1f),
            textAlign = TextAlign.End, fontSize = 12.sp,
            color = fiushMesaLibre,
            maxLines = 1,
        )
        Text(
            text = formatoMoneda(caja.salidas),
            modifier = Modifier.weight(1f),
            textAlign = TextAlign.End, fontSize = 12.sp,
            color = fiushDanger,
            maxLines = 1,
        )
        // neto is shown as the row supplies it, not recomputed from entradas and salidas here. It
        // is bold in the default text color, unlike the colored entradas and salidas columns.
        Text(
            text = formatoMoneda(caja.neto),
            modifier = Modifier.weight(1f),
            textAlign = TextAlign.End, fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
        )
    }
}
