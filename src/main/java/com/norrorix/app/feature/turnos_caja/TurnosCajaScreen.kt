/*
 * Draws the cash-shift screen from the state held in TurnosCajaViewModel and passes each user
 * action back to it as a method call. A tab row lists the open shift and the closed ones. When no
 * shift is open, it also lists a new-shift tab first. The selected id, seleccionado, sets the
 * highlighted tab and the card below it; null means the opening form. turnoElegido resolves that
 * id to a Turno, and the same lookup feeds the modal, which offers movements and closing for an
 * open shift or declared totals and reprinting for a closed one. One-shot notices from the view
 * model appear as snackbars.
 */
package com.norrorix.app.feature.turnos_caja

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
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.viewmodel.compose.viewModel
import com.norrorix.app.R
import com.norrorix.app.core.network.Turno
import com.norrorix.app.ui.components.carrito.formatoMoneda
import com.norrorix.app.ui.theme.fiushDanger

/**
 * Pantalla de turnos de caja: una pestaña por turno (el abierto y los cerrados) y la pestaña
 * nueva con el formulario de apertura; el turno elegido se abre en un modal.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TurnosCajaScreen(onBack: () -> Unit, viewModel: TurnosCajaViewModel = viewModel()) {
    val snackbar = remember { SnackbarHostState() }
    // The context is read here because stringResource only works during composition, while
    // resource ids in notices must be resolved inside the collecting coroutine.
    val contexto = LocalContext.current
    // Avisos de un solo uso: un mensaje literal o un recurso con sus argumentos.
    LaunchedEffect(viewModel) {
        // The effect is keyed on the view model, so collection restarts only if the instance
        // changes. showSnackbar suspends until the bar is gone, so later notices wait their turn
        // instead of replacing it.
        viewModel.avisos.collect { aviso ->
            snackbar.showSnackbar(aviso.mensaje ?: contexto.getString(aviso.texto, *aviso.args.toTypedArray()))
        }
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.opciones_turnos_caja)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.comun_volver))
                    }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { relleno ->
        Column(Modifier.fillMaxSize().padding(relleno)) {
            // While loading, only the spinner is drawn; return@Column skips the tabs and content.
            // The dialogs after the Scaffold are still evaluated.
            if (viewModel.cargando) {
                Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
                return@Column
            }
            Pestanas(viewModel)
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp)) {
                val abierto = viewModel.turno
                // trabajando holds a string resource id, and 0 means idle. The same check disables
                // the open and close buttons.
                if (viewModel.trabajando != 0) Text(stringResource(viewModel.trabajando), color = MaterialTheme.colorScheme.secondary)
                when {
                    // The form appears only on the new-shift tab. If a shift is open but nothing
                    // is selected, the else branch finds no turn and the content stays empty.
                    abierto == null && viewModel.seleccionado == null -> FormularioApertura(viewModel)
                    else -> {
                        val turno = turnoElegido(viewModel)
                        if (turno != null) {
                            TarjetaTurno(turno)
                            Spacer(Modifier.height(8.dp))
                            // Passes the already selected id back to seleccionar. The modal below
                            // is shown only while modalAbierto is true.
                            Button(onClick = { viewModel.seleccionar(turno.id) }) { Text(stringResource(R.string.turnos_ver)) }
                        }
                    }
                }
            }
        }
    }
    // The modal is drawn outside the Scaffold and needs a resolvable turn; if the id matches
    // nothing, no dialog appears even when modalAbierto is true.
    if (viewModel.modalAbierto) {
        turnoElegido(viewModel)?.let { ModalTurno(viewModel, it) }
    }
    // Dismissing only cancels the question, while either button closes the shift and tells
    // enviarCierre whether to print.
    if (viewModel.preguntandoImprimir) {
        AlertDialog(
            onDismissRequest = viewModel::cancelarPregunta,
            text = { Text(stringResource(R.string.turnos_preguntar_imprimir)) },
            confirmButton = { TextButton(onClick = { viewModel.enviarCierre(true) }) { Text(stringResource(R.string.turnos_imprimir)) } },
            dismissButton = { TextButton(onClick = { viewModel.enviarCierre(false) }) { Text(stringResource(R.string.turnos_no_imprimir)) } },
        )
    }
}

/** El turno de la pestaña en foco: el abierto, o el detalle (o la fila) de un cerrado. */
private fun turnoElegido(vm: TurnosCajaViewModel): Turno? {
    // No selection means the new-shift tab, which has no turn to show.
    val id = vm.seleccionado ?: return null
    // The open shift is checked first, so its live state wins over any cached entry with the same
    // id.
    vm.turno?.takeIf { it.id == id }?.let { return it }
    // A loaded detail is preferred over the list row; an id found in neither gives null.
    return vm.detallesCerrados[id] ?: vm.cerrados.firstOrNull { it.id == id }
}

@Composable
private fun Pestanas(vm: TurnosCajaViewModel) {
    val abierto = vm.turno
    // The ids follow the tab order (open shift, then closed ones), minus the new-shift tab, which
    // has no id.
    val ids = listOfNotNull(abierto?.id) + vm.cerrados.map { it.id }
    // Sin turno abierto, la primera pestaña es la nueva (formulario de apertura).
    val indice = if (vm.seleccionado == null) 0 else ids.indexOf(vm.seleccionado) + if (abierto == null) 1 else 0
    // Example: with no open shift and closed ids [7, 5], selecting 5 gives indexOf 1 plus 1 for
    // the new tab, so tab 2. With open shift 9 selected, the index is 0. An id missing from the
    // list gives indexOf -1, which is lifted to 0.
    ScrollableTabRow(selectedTabIndex = indice.coerceAtLeast(0), edgePadding = 8.dp) {
        // The new-shift tab exists only while no shift is open, and it is selected when
        // seleccionado is null.
        if (abierto == null) {
            Tab(selected = vm.seleccionado == null, onClick = vm::nuevoTurno, text = { Text(stringResource(R.string.turnos_nuevo)) })
        }
        abierto?.let { t ->
            Tab(selected = vm.seleccionado == t.id, onClick = { vm.seleccionar(t.id) }, text = { Text(stringResource(R.string.turnos_pestana_abierto, t.id)) })
        }
        // Closed shifts keep the order of vm.cerrados.
        vm.cerrados.forEach { t ->
            Tab(selected = vm.seleccionado == t.id, onClick = { vm.seleccionar(t.id) }, text = { Text(stringResource(R.string.turnos_pestana, t.id)) })
        }
    }
}

@Composable
private fun FormularioApertura(vm: TurnosCajaViewModel) {
    // rememberSaveable keeps the typed text across configuration changes. Both values stay raw
    // strings, and abrir receives them unparsed.
    var saldo by rememberSaveable { mutableStateOf("") }
    var nota by rememberSaveable { mutableStateOf("") }
    Text(stringResource(R.string.turnos_sin_turno), fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(8.dp))
    OutlinedTextField(saldo, { saldo = it }, label = { Text(stringResource(R.string.turnos_saldo_inicial)) }, singleLine = true, modifier = Modifier.fillMaxWidth())
    OutlinedTextField(nota, { nota = it }, label = { Text(stringResource(R.string.turnos_nota)) }, singleLine = true, modifier = Modifier.fillMaxWidth())
    Spacer(Modifier.height(8.dp))
    // Disabled while the view model reports work in progress, so a second open cannot be sent
    // meanwhile.
    Button(onClick = { vm.abrir(saldo, nota) }, enabled = vm.trabajando == 0) { Text(stringResource(R.string.turnos_abrir)) }
}

/**
 * One label-value row with the value pushed to the right edge. color lets callers flag a value,
 * such as a negative difference.
 */
@Composable
private fun Dato(etiqueta: String, valor: String, color: androidx.compose.ui.graphics.Color = MaterialTheme.colorScheme.onSurface) {
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(etiqueta)
        Text(valor, fontWeight = FontWeight.SemiBold, color = color)
    }
}

/** Cabecera del turno y su resumen por método, como lo da el backend. */
@Composable
private fun TarjetaTurno(t: Turno) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            // The same card serves open and closed shifts; only the header string changes.
            Text(stringResource(if (t.abierto) R.string.turnos_pestana_abierto else R.string.turnos_pestana, t.id), fontWeight = FontWeight.Bold)
            // Timestamps keep their first 16 characters with 'T' turned into a space, so a value
            // shaped like YYYY-MM-DDTHH:MM:SS shows as YYYY-MM-DD HH:MM. A null becomes an empty
            // string.
            Text(stringResource(R.string.turnos_abierto_por, t.abiertoPor.orEmpty(), t.abiertoEn.orEmpty().take(16).replace('T', ' ')))
            t.cerradoEn?.let { Text(stringResource(R.string.turnos_cerrado_el, it.take(16).replace('T', ' '))) }
            // Without a summary the card stops after the header lines.
            val r = t.resumen ?: return@Column
            Spacer(Modifier.height(6.dp))
            Dato(stringResource(R.string.turnos_base), formatoMoneda(r.base))
            Dato(stringResource(R.string.turnos_retiros), formatoMoneda(r.retiros))
            HorizontalDivider()
            // Lists the system amount for each method in the order the summary gives them.
            r.porMetodo.forEach { m -> Dato(m.nombre, formatoMoneda(m.sistema)) }
            HorizontalDivider()
            Dato(stringResource(R.string.turnos_total_sistema), formatoMoneda(r.totalSistema))
            if (r.movimientos.isNotEmpty()) {
                Spacer(Modifier.height(6.dp))
                Text(stringResource(R.string.turnos_movimientos), fontWeight = FontWeight.Bold)
                // Any movement type other than "retiro" gets the base label.
                r.movimientos.forEach { mov ->
                    val etiqueta = stringResource(if (mov.tipo == "retiro") R.string.turnos_retiro else R.string.turnos_base)
                    // trim drops the trailing space that an absent note would leave after the
                    // label.
                    Dato("$etiqueta ${mov.nota.orEmpty()}".trim(), formatoMoneda(mov.monto))
                }
            }
        }
    }
}

/** Modal del turno elegido: movimientos y cierre del abierto, o totales y reimpresión de un cerrado. */
@Composable
private fun ModalTurno(vm: TurnosCajaViewModel, t: Turno) {
    // Tapping outside and the close button both end in cerrarModal.
    Dialog(onDismissRequest = vm::cerrarModal) {
        Card {
            Column(Modifier.verticalScroll(rememberScrollState()).padding(12.dp)) {
                TarjetaTurno(t)
                Spacer(Modifier.height(8.dp))
                // Only an open shift gets the movement and closing actions; a closed one shows its
                // declared figures.
                if (t.abierto) AccionesAbierto(vm) else DatosCierre(vm, t)
                TextButton(onClick = vm::cerrarModal, modifier = Modifier.align(Alignment.End)) { Text(stringResource(R.string.accion_cerrar)) }
            }
        }
    }
}

@Composable
private fun AccionesAbierto(vm: TurnosCajaViewModel) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The type strings "base" and "retiro" are passed as-is. formularioActivo holds the active
        // type, and null hides the movement form.
        OutlinedButton(onClick = { vm.alternarFormulario("base") }) { Text(stringResource(R.string.turnos_sumar_base)) }
        OutlinedButton(onClick = { vm.alternarFormulario("retiro") }) { Text(stringResource(R.string.turnos_retiro)) }
    }
    // The amount and note are remembered per type, so switching between base and retiro starts
    // with empty fields.
    vm.formularioActivo?.let { tipo ->
        var monto by remember(tipo) { mutableStateOf("") }
        var nota by remember(tipo) { mutableStateOf("") }
        OutlinedTextField(monto, { monto = it }, label = { Text(stringResource(R.string.turnos_monto)) }, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(
            nota, { nota = it }, singleLine = true, modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(if (tipo == "retiro") R.string.turnos_motivo else R.string.turnos_nota)) },
        )
        // Sends the raw text; parsing and validation are left to registrarMovimiento.
        Button(onClick = { vm.registrarMovimiento(tipo, monto, nota) }) { Text(stringResource(R.string.turnos_registrar)) }
    }
    Spacer(Modifier.height(8.dp))
    HorizontalDivider()
    // The counted cash and the comment live in the view model, so they survive closing and
    // reopening the modal.
    OutlinedTextField(
        vm.declaradoEfectivo, { vm.declaradoEfectivo = it }, singleLine = true, modifier = Modifier.fillMaxWidth(),
        label = { Text(stringResource(R.string.turnos_efectivo_contado)) },
    )
    OutlinedTextField(
        vm.comentario, { vm.comentario = it }, modifier = Modifier.fillMaxWidth(),
        label = { Text(stringResource(R.string.turnos_comentario)) },
    )
    Dato(stringResource(R.string.turnos_total_usuario), formatoMoneda(vm.totalUsuario))
    // A negative difference is drawn in fiushDanger; zero or positive uses the normal color.
    Dato(stringResource(R.string.turnos_diferencia), formatoMoneda(vm.diferencia), if (vm.diferencia < 0) fiushDanger else MaterialTheme.colorScheme.onSurface)
    // While preguntandoImprimir is true, the screen asks whether to print and passes the answer to
    // enviarCierre.
    Button(onClick = vm::pedirCierre, enabled = vm.trabajando == 0) { Text(stringResource(R.string.turnos_cerrar_turno)) }
}

@Composable
private fun DatosCierre(vm: TurnosCajaViewModel, t: Turno) {
    // Each declared entry is labelled with its method name after the common prefix.
    t.declarado.forEach { d -> Dato("${stringResource(R.string.turnos_declarado)} ${d.metodo}", formatoMoneda(d.monto)) }
    Dato(stringResource(R.string.turnos_total_usuario), formatoMoneda(t.totalUsuario))
    Dato(stringResource(R.string.turnos_diferencia), formatoMoneda(t.diferencia), if (t.diferencia < 0) fiushDanger else MaterialTheme.colorScheme.onSurface)
    // The later-changes block appears only if the closed shift has any.
    if (t.cambiosPosteriores.isNotEmpty()) {
        Text(stringResource(R.string.turnos_cambios_posteriores), fontWeight = FontWeight.Bold)
        t.cambiosPosteriores.forEach { c ->
            Dato(stringResource(R.string.turnos_venta_anulada, c.documentoId, c.motivo.orEmpty()), formatoMoneda(c.efecto))
        }
    }
    // Disabled while imprimiendo is true, so one reprint runs at a time from this button.
    OutlinedButton(onClick = { vm.imprimirReporte(t.id) }, enabled = !vm.imprimiendo) { Text(stringResource(R.string.turnos_reimprimir)) }
}
