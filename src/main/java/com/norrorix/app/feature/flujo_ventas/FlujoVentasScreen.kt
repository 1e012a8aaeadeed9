/*
 * Draws the sales-flow chart screen from a view model that holds the mode, date shortcut, dates,
 * metric, loaded series, peak and selected bar. Chip rows write mode, shortcut and metric back to
 * the view model. The date fields write the new date and then call cargar. Once a series is
 * present, the screen shows its totals, the peak, the bar chart and a card for the selected bar.
 * Grafica scales each bar by valorDe against maximo. Tapping a bar toggles tramoElegido, which the
 * card below reads as an index into the series.
 */
package com.norrorix.app.feature.flujo_ventas

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.norrorix.app.R
import com.norrorix.app.core.moneda.Moneda
import com.norrorix.app.core.network.TramoFlujo
import com.norrorix.app.ui.theme.fiushDanger
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * Day, month and four-digit year separated by slashes; only the date buttons use it.
 */
private val FORMATO_FECHA = DateTimeFormatter.ofPattern("dd/MM/yyyy")

/** Alto de la barra más alta de la gráfica. */
private val ALTO_GRAFICA = 160.dp

/**
 * Flujo de ventas: granularidad (hora, día, día de semana), atajos de fechas, métrica (total o
 * número de ventas) y la gráfica de barras; tocar una barra muestra su tramo.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FlujoVentasScreen(onBack: () -> Unit, viewModel: FlujoVentasViewModel = viewModel()) {
    // The app bar stays fixed while the inner column below scrolls.
    Column(Modifier.fillMaxSize()) {
        TopAppBar(
            title = { Text(stringResource(R.string.opciones_flujo_ventas)) },
            navigationIcon = {
                IconButton(onClick = onBack) {
                    // The auto-mirrored arrow flips in right-to-left layouts; the button calls
                    // onBack.
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.comun_volver))
                }
            },
        )
        // The whole body scrolls vertically, so the chart and the card for the selected bar stay
        // reachable below the controls.
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(10.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // A chip counts as selected when its value equals viewModel.modo; tapping it passes
            // the value to cambiarModo.
            Opciones(
                listOf(ModoFlujo.HORA to R.string.fv_modo_hora, ModoFlujo.DIA to R.string.fv_modo_dia, ModoFlujo.SEMANA to R.string.fv_modo_semana),
                elegido = { it == viewModel.modo },
                onElegir = viewModel::cambiarModo,
            )
            // Here selection is decided by the view model's atajoActivo for each value, not by
            // comparing with a stored field.
            Opciones(
                listOf(Atajo.HOY to R.string.fv_hoy, Atajo.SEMANA to R.string.fv_semana, Atajo.MES to R.string.fv_mes, Atajo.MES_PASADO to R.string.fv_mes_pasado),
                elegido = viewModel::atajoActivo,
                onElegir = viewModel::aplicarAtajo,
            )
            // Modo HORA grafica un día; los demás, un rango. Cambiar una fecha recarga.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each field takes weight 1f, so the single HORA field fills the row and the two
                // range fields split it in half.
                if (viewModel.modo == ModoFlujo.HORA) {
                    // The new date is stored before cargar runs, so the load uses it.
                    CampoFecha(stringResource(R.string.fv_fecha), viewModel.fecha, Modifier.weight(1f)) { viewModel.cambiarFecha(it); viewModel.cargar() }
                } else {
                    // Only the start date changes here; hasta keeps its value.
                    CampoFecha(stringResource(R.string.reporte_caja_desde), viewModel.desde, Modifier.weight(1f)) { viewModel.cambiarDesde(it); viewModel.cargar() }
                    CampoFecha(stringResource(R.string.reporte_caja_hasta), viewModel.hasta, Modifier.weight(1f)) { viewModel.cambiarHasta(it); viewModel.cargar() }
                }
            }
            // true selects money totals and false selects sale counts. Unlike the date fields,
            // this callback only sets metricaTotal and never calls cargar.
            Opciones(
                listOf(true to R.string.fv_metrica_total, false to R.string.fv_metrica_ventas),
                elegido = { it == viewModel.metricaTotal },
                onElegir = { viewModel.metricaTotal = it },
            )
            // Loading wins over an error; with neither, nothing is drawn here. The series block
            // below sits outside this when, so a series that is already loaded stays visible next
            // to the spinner or the error.
            when {
                // The padded full-width box keeps the spinner centred.
                viewModel.cargando -> Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
                // orEmpty only satisfies the type; this branch runs only when the message is
                // non-null.
                viewModel.mensajeError != null -> Text(viewModel.mensajeError.orEmpty(), color = fiushDanger)
            }
            // Totals, peak, chart and card appear only once a series exists.
            viewModel.serie?.let { serie ->
                Text(stringResource(R.string.fv_totales, serie.totalVentas, Moneda.formatear(serie.totalVendido)), fontWeight = FontWeight.Bold)
                // The peak value follows the active metric through textoValor: money text when
                // metricaTotal is true, otherwise the plain count.
                viewModel.pico?.let { Text(stringResource(R.string.fv_pico, it.label, textoValor(viewModel, it))) }
                Grafica(viewModel)
                // tramoElegido is an index into serie.tramos. getOrNull gives null for an index
                // past the end, for example 5 after a reload returns 3 tramos, so no card is shown
                // and nothing throws.
                viewModel.tramoElegido?.let { serie.tramos.getOrNull(it) }?.let { t ->
                    Card(Modifier.fillMaxWidth()) {
                        // The card always shows both the count and the money total, whatever the
                        // active metric.
                        Text(stringResource(R.string.fv_tramo, t.label, t.ventas, Moneda.formatear(t.total)), modifier = Modifier.padding(10.dp))
                    }
                }
            }
        }
    }
}

/** El valor del tramo en la métrica activa, como texto. */
private fun textoValor(vm: FlujoVentasViewModel, t: TramoFlujo): String =
    if (vm.metricaTotal) Moneda.formatear(t.total) else t.ventas.toString()

/**
 * Each pair holds a value and a string resource id. elegido marks the selected chips and onElegir
 * receives the tapped value.
 */
@Composable
private fun <T> Opciones(opciones: List<Pair<T, Int>>, elegido: (T) -> Boolean, onElegir: (T) -> Unit) {
    // Scrolls sideways so four chips never wrap or get squeezed.
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        opciones.forEach { (valor, texto) ->
            FilterChip(selected = elegido(valor), onClick = { onElegir(valor) }, label = { Text(stringResource(texto)) })
        }
    }
}

/** Barras proporcionales al máximo de la serie; la elegida se resalta. */
@Composable
private fun Grafica(vm: FlujoVentasViewModel) {
    // With no series the list is empty and the row draws no bars.
    val tramos = vm.serie?.tramos.orEmpty()
    // Read once here so every bar in this pass is scaled by the same maximum.
    val maximo = vm.maximo
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        // fraccion is the bar's value divided by the maximum. For example, 50 against a maximum of
        // 200 gives 0.25, a 40.dp bar out of 160.dp. A maximum of 0 or less makes every bar 0
        // height instead of dividing by zero.
        tramos.forEachIndexed { i, t ->
            val fraccion = if (maximo > 0) (vm.valorDe(t) / maximo).toFloat() else 0f
            // Tapping the bar that is already selected clears the selection; tapping any other bar
            // selects that bar's index.
            Column(
                Modifier.width(34.dp).clickable { vm.tramoElegido = if (vm.tramoElegido == i) null else i },
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Bottom alignment in the row makes bars grow upward from a shared baseline. The
                // selected bar uses the tertiary colour.
                Box(
                    Modifier.width(22.dp).height(ALTO_GRAFICA * fraccion)
                        .background(
                            if (vm.tramoElegido == i) MaterialTheme.colorScheme.tertiary else MaterialTheme.colorScheme.primary,
                            RoundedCornerShape(topStart = 4.dp, topEnd = 4.dp),
                        ),
                )
                // At 9.sp and one line, long labels are cut to the 34.dp column.
                Text(t.label, fontSize = 9.sp, maxLines = 1)
            }
        }
    }
}

/**
 * Shows the label and date on a button; the dialog changes the date only through onCambiar.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun CampoFecha(etiqueta: String, fecha: LocalDate, modifier: Modifier, onCambiar: (LocalDate) -> Unit) {
    // Each field keeps its own open flag, so the two range fields open separately.
    var abierto by remember { mutableStateOf(false) }
    // Tapping the button only opens the dialog; the date changes on confirm.
    OutlinedButton(onClick = { abierto = true }, modifier = modifier) { Text("$etiqueta: ${fecha.format(FORMATO_FECHA)}") }
    // The picker state lives inside this branch, so it is dropped on close and each opening starts
    // again from the current fecha.
    if (abierto) {
        // El selector trabaja en milisegundos de medianoche UTC.
        val estado = rememberDatePickerState(initialSelectedDateMillis = fecha.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli())
        // Confirming converts millis back through UTC, matching the conversion above, so the
        // chosen day does not shift with the device time zone. With no selection it closes without
        // calling onCambiar. Dismiss and cancel close without changes.
        DatePickerDialog(
            onDismissRequest = { abierto = false },
            confirmButton = {
                TextButton(onClick = {
                    estado.selectedDateMillis?.let { onCambiar(Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate()) }
                    abierto = false
                }) { Text(stringResource(R.string.reporte_caja_aplicar)) }
            },
            dismissButton = { TextButton(onClick = { abierto = false }) { Text(stringResource(R.string.btn_cancelar)) } },
        ) { DatePicker(state = estado) }
    }
}
