/*
 * Shows the expense screen as one lazy list: the date filter, the entry form when puedeRegistrar
 * is true, totals, and then exactly one of spinner, error, empty text or rows. Tapping a row calls
 * abrirDetalle, and the detail dialog appears while viewModel.seleccionado is non-null. Its delete
 * button puts the expense into the local porEliminar state, which opens a confirmation dialog
 * whose confirm action receives the view model, the expense and that state. Messages from
 * viewModel.avisos are collected for as long as the screen is composed.
 */
package com.norrorix.app.feature.gastos

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.norrorix.app.R
import com.norrorix.app.core.moneda.Moneda
import com.norrorix.app.core.network.Gasto
import com.norrorix.app.ui.theme.fiushDanger
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * Used only for the labels on the filter buttons.
 */
private val FORMATO_FECHA = DateTimeFormatter.ofPattern("dd/MM/yyyy")

/**
 * Gastos: filtro de fechas opcional, alta rápida (concepto, monto, método y nota), listado con
 * totales, detalle y eliminación con confirmación.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GastosScreen(onVolver: () -> Unit, viewModel: GastosViewModel = viewModel()) {
    // Read during composition so the collector below has a Context to show its messages with.
    val contexto = LocalContext.current
    // Keyed on the view model, so collection starts once, restarts only for a different instance,
    // and is cancelled when the screen leaves composition.
    LaunchedEffect(viewModel) { viewModel.avisos.collect(GastosScreenToastCollector(contexto)) }
    // Local UI state, not kept in the view model: a non-null value shows the delete confirmation
    // for that expense.
    val porEliminar = remember { mutableStateOf<Gasto?>(null) }

    // The dialogs further down are declared outside this column and do not depend on the list's
    // layout.
    Column(modifier = Modifier.fillMaxSize()) {
        // The title and back icon come from prebuilt composable singletons; the back button calls
        // onVolver.
        TopAppBar(
            title = ComposableSingletonsGastosScreenKt.tituloGastos,
            navigationIcon = { IconButton(onClick = onVolver, content = ComposableSingletonsGastosScreenKt.iconoVolver) },
        )
        // The whole screen, filter and form included, is one lazy list, so everything scrolls
        // together.
        LazyColumn(modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp)) {
            // The filter is always the first item, even while loading or after an error.
            item { FiltroFechas(viewModel) }
            // The same puedeRegistrar flag also decides whether the detail dialog offers deletion.
            if (viewModel.puedeRegistrar) item { Formulario(viewModel) }
            // The totals stay visible in every state below, loading and error included.
            item {
                // Total and cash total come straight from the view model; this screen does not add
                // them up.
                Text(
                    stringResource(R.string.gas_total, Moneda.formatear(viewModel.total)) + " · " +
                        stringResource(R.string.gas_total_efectivo, Moneda.formatear(viewModel.totalEfectivo)),
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(vertical = 8.dp),
                )
            }
            when {
                // The spinner shows only while loading with no rows; a reload with rows already
                // present keeps the list on screen.
                viewModel.cargando && viewModel.gastos.isEmpty() -> item {
                    // Centred inside padding so the spinner does not hug the filter.
                    Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
                }
                // Checked after the empty-loading case, so an error replaces the list even when
                // rows are already loaded.
                viewModel.mensajeError != null -> item {
                    // Stacks the message above its retry button.
                    Column {
                        // The elvis only satisfies the type of a property read a second time.
                        Text(viewModel.mensajeError ?: "", color = fiushDanger)
                        // Retry reloads with the dates currently set in the filter.
                        TextButton(onClick = { viewModel.cargar() }, content = ComposableSingletonsGastosScreenKt.textoReintentar)
                    }
                }
                // With no error and no rows, this text shows. Otherwise the rows are keyed by id,
                // so each row keeps its identity when the list changes.
                viewModel.gastos.isEmpty() -> item { Text(stringResource(R.string.gas_vacio), modifier = Modifier.padding(vertical = 8.dp)) }
                else -> items(viewModel.gastos, key = { it.id }) { g -> FilaGasto(viewModel, g) }
            }
        }
    }

    // The detail is driven by the view model's selection, not by local state.
    viewModel.seleccionado?.let { g -> DetalleGasto(viewModel, g, porEliminar) }
    // Cancel and dismiss both use an action built only from porEliminar; the confirm action also
    // receives the view model and this expense. The text shows concept and formatted amount.
    porEliminar.value?.let { g ->
        AlertDialog(
            onDismissRequest = GastosScreenCancelarAction(porEliminar),
            title = ComposableSingletonsGastosScreenKt.tituloEliminarGasto,
            text = { Text("${g.concepto} · ${Moneda.formatear(g.monto)}") },
            confirmButton = {
                TextButton(onClick = GastosScreenEliminarAction(viewModel, g, porEliminar), content = ComposableSingletonsGastosScreenKt.textoSiEliminar)
            },
            dismissButton = {
                TextButton(onClick = GastosScreenCancelarAction(porEliminar), content = ComposableSingletonsGastosScreenKt.textoNo)
            },
        )
    }
}

/** Desde y hasta (opcionales): cambiarlos no recarga; "Filtrar" sí. */
@Composable
private fun FiltroFechas(viewModel: GastosViewModel) {
    // Two separate flags, so each button opens its own calendar.
    val eligiendoDesde = remember { mutableStateOf(false) }
    // Same pattern as the start date, for the end date.
    val eligiendoHasta = remember { mutableStateOf(false) }
    // Both date buttons take equal weight, and the filter button keeps its natural width.
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null start date shows the gas_sin_fecha text instead of a date.
        OutlinedButton(onClick = { eligiendoDesde.value = true }, modifier = Modifier.weight(1f)) {
            // The label joins the resource text, a colon and either the formatted date or the
            // no-date text.
            Text(stringResource(R.string.gas_desde) + ": " + (viewModel.desde?.format(FORMATO_FECHA) ?: stringResource(R.string.gas_sin_fecha)), fontSize = 12.sp)
        }
        // Same layout as the start button, for hasta.
        OutlinedButton(onClick = { eligiendoHasta.value = true }, modifier = Modifier.weight(1f)) {
            // A null end date also shows the no-date text.
            Text(stringResource(R.string.gas_hasta) + ": " + (viewModel.hasta?.format(FORMATO_FECHA) ?: stringResource(R.string.gas_sin_fecha)), fontSize = 12.sp)
        }
        // Only this button reloads; changing a date just stores it.
        Button(onClick = { viewModel.cargar() }, content = ComposableSingletonsGastosScreenKt.textoFiltrar)
    }
    // The calendar is composed only while its flag is set.
    if (eligiendoDesde.value) {
        // The choose callback stores the value, which may be null after Quitar fecha, and then
        // closes. Closing alone leaves desde unchanged.
        SelectorFecha(viewModel.desde, { viewModel.cambiarDesde(it); eligiendoDesde.value = false }, { eligiendoDesde.value = false })
    }
    // Mirrors the start-date calendar for hasta.
    if (eligiendoHasta.value) {
        // Same order: store the value, then close.
        SelectorFecha(viewModel.hasta, { viewModel.cambiarHasta(it); eligiendoHasta.value = false }, { eligiendoHasta.value = false })
    }
}

/** Calendario de una fecha del filtro; "Quitar fecha" la deja vacía. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SelectorFecha(fecha: LocalDate?, onElegir: (LocalDate?) -> Unit, onCerrar: () -> Unit) {
    // A null date leaves the picker with nothing selected. Otherwise it starts at that day's UTC
    // midnight in millis.
    val estado = rememberDatePickerState(initialSelectedDateMillis = fecha?.atStartOfDay(ZoneOffset.UTC)?.toInstant()?.toEpochMilli())
    // OK passes the picker state and both callbacks to the confirm action.
    DatePickerDialog(
        onDismissRequest = onCerrar,
        confirmButton = { TextButton(onClick = SelectorFechaConfirmAction(estado, onElegir, onCerrar)) { Text("OK") } },
        dismissButton = {
            Row {
                // The clear action gets only onElegir. It still closes, because both callers'
                // onElegir lambdas reset their own flag.
                TextButton(onClick = SelectorFechaClearAction(onElegir), content = ComposableSingletonsGastosScreenKt.textoQuitarFecha)
                // Cancel closes without calling onElegir.
                TextButton(onClick = onCerrar, content = ComposableSingletonsGastosScreenKt.textoCancelar)
            }
        },
    ) { DatePicker(state = estado) }
}

/** Alta rápida: concepto, monto, método y nota; sin turno abierto no registra. */
@Composable
private fun Formulario(viewModel: GastosViewModel) {
    // Controls whether the payment-method menu is expanded.
    val metodoAbierto = remember { mutableStateOf(false) }
    // Warning, fields and button are stacked in this column.
    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        // The test is for exactly false, so a null turnoAbierto shows no warning, just as the
        // button below stays enabled for null.
        if (viewModel.turnoAbierto == false) {
            // Shown in the danger colour above the fields.
            Text(stringResource(R.string.gas_sin_turno), color = fiushDanger, fontSize = 13.sp)
            // Keeps the warning apart from the first field.
            Spacer(Modifier.height(4.dp))
        }
        // The concept is written straight into the view model on every keystroke.
        OutlinedTextField(
            value = viewModel.concepto,
            onValueChange = { viewModel.concepto = it },
            label = { Text(stringResource(R.string.gas_concepto)) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        // Amount and method share this row.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Unlike concepto, the amount goes through cambiarMonto instead of a direct
            // assignment. The decimal keyboard is only a hint and does not restrict the text.
            OutlinedTextField(
                value = viewModel.monto,
                onValueChange = viewModel::cambiarMonto,
                label = { Text(stringResource(R.string.gas_monto)) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                modifier = Modifier.weight(1f),
            )
            // The box anchors the dropdown to the method button.
            Box(modifier = Modifier.weight(1f)) {
                // Opening only sets the flag; the menu items decide the method.
                OutlinedButton(onClick = { metodoAbierto.value = true }, modifier = Modifier.fillMaxWidth()) {
                    // The method name comes from nombreMetodo, not from the raw value.
                    Text(stringResource(R.string.gas_metodo) + ": " + viewModel.nombreMetodo(viewModel.metodo), fontSize = 12.sp)
                }
                // The items are built from the view model and the open flag, and run with the
                // menu's column scope as receiver.
                DropdownMenu(
                    expanded = metodoAbierto.value,
                    onDismissRequest = { metodoAbierto.value = false },
                    content = { FormularioDropdownContent(viewModel, metodoAbierto).invoke(this) },
                )
            }
        }
        // The note is not singleLine, so it can span several lines.
        OutlinedTextField(
            value = viewModel.nota,
            onValueChange = FormularioNotaHandler(viewModel),
            label = { Text(stringResource(R.string.gas_nota)) },
            modifier = Modifier.fillMaxWidth(),
        )
        // Enabled unless turnoAbierto is exactly false, so an unknown turn state still lets the
        // user submit.
        Button(
            onClick = FormularioRegistrarRef(viewModel),
            enabled = viewModel.turnoAbierto != false,
            modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
            content = ComposableSingletonsGastosScreenKt.textoRegistrarGasto,
        )
    }
}

/**
 * Draws one expense with concept, method and amount, followed by a divider.
 */
@Composable
private fun FilaGasto(viewModel: GastosViewModel, g: Gasto) {
    // Un gasto que aún espera al servidor no abre detalle.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = if (g.pendiente) GastosScreenEmptyAction else ({ viewModel.abrirDetalle(g) }))
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Concept and method take the free width, leaving the amount at the end.
        Column(modifier = Modifier.weight(1f)) {
            // The concept is always shown, pending or not.
            Text(g.concepto, fontWeight = FontWeight.Medium)
            // A pending expense shows the sending text in place of its method.
            Text(
                if (g.pendiente) stringResource(R.string.gas_enviando) else viewModel.nombreMetodo(g.metodo),
                fontSize = 12.sp,
                color = MaterialTheme.colorScheme.secondary,
            )
        }
        // The amount keeps its natural width at the right edge.
        Text(Moneda.formatear(g.monto), fontWeight = FontWeight.Bold)
    }
    // A divider follows every row, the last one included.
    HorizontalDivider()
}

/**
 * The dialog shows the expense; deletion is offered only when the user can register.
 */
@Composable
private fun DetalleGasto(viewModel: GastosViewModel, g: Gasto, porEliminar: MutableState<Gasto?>) {
    // Dismissing only calls cerrarDetalle.
    AlertDialog(
        onDismissRequest = { viewModel.cerrarDetalle() },
        title = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The concept takes the free width next to the close icon.
                Text(g.concepto, modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold)
                // The close icon closes the same way as a dismiss.
                IconButton(onClick = { viewModel.cerrarDetalle() }, content = ComposableSingletonsGastosScreenKt.iconoCerrar)
            }
        },
        text = {
            Column {
                // The amount is shown in bold.
                Text(Moneda.formatear(g.monto), fontWeight = FontWeight.Bold)
                // The method name comes from the view model's nombreMetodo.
                Text(viewModel.nombreMetodo(g.metodo))
                // Nothing is drawn when the expense has no note.
                g.nota?.let { Text(it) }
                // The registering user is shown only when present.
                g.usuario?.let { Text(stringResource(R.string.gas_registro_de, it), fontSize = 12.sp) }
                // Keeps the first 19 characters and swaps T for a space. For a yyyy-MM-ddTHH:mm:ss
                // prefix, that shows date and time to the second and drops any fraction or offset.
                g.creadoEn?.let { Text(it.take(19).replace('T', ' '), fontSize = 12.sp) }
            }
        },
        confirmButton = {
            if (viewModel.puedeRegistrar) {
                // This only sets porEliminar and does not close the detail; the confirmation
                // dialog handles the rest.
                TextButton(onClick = { porEliminar.value = g }, content = ComposableSingletonsGastosScreenKt.textoEliminar)
            }
        },
    )
}
