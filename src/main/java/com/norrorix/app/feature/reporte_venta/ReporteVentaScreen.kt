/*
 * Renders a sales report from the state held in ReporteVentaViewModel: date, origin, payment
 * method and user filters, a totals card, the list of sales, and a detail dialog for the chosen
 * sale. The composables only read view-model properties and call its methods. Date and chip
 * changes first set the filter and then call cargar. Client and hour fields write straight into
 * view-model properties without a reload. Picking a row calls seleccionarVenta, and a non-null
 * ventaSeleccionadaId shows ModalDetalle. The modal can open a void-confirmation dialog, a
 * delivery sheet and an enlarged photo dialog that lives at screen level.
 */
package com.norrorix.app.feature.reporte_venta

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.viewmodel.compose.viewModel
import com.norrorix.app.R
import com.norrorix.app.core.moneda.Moneda
import com.norrorix.app.core.network.VentaDetalle
import com.norrorix.app.core.network.VentaResumen
import com.norrorix.app.ui.theme.fiushDanger
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * Day/month/year pattern used only for the date buttons in CampoFecha.
 */
private val FORMATO_FECHA = DateTimeFormatter.ofPattern("dd/MM/yyyy")

/**
 * All amounts on this screen go through Moneda.formatear, so they share one currency format.
 */
private fun formatoMoneda(valor: Double): String = Moneda.formatear(valor)

/** Orígenes de venta que filtra el reporte (null = todos). */
private val ORIGENES = listOf("mesa", "caja_rapida", "domicilio")

/**
 * Reporte de ventas: filtros, totales y lista; una venta elegida abre su detalle. [ventaId] (el
 * argumento de la ruta, "-1" sin venta) abre de entrada el detalle de esa venta.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReporteVentaScreen(onVolver: () -> Unit, ventaId: String? = null, viewModel: ReporteVentaViewModel = viewModel()) {
    LaunchedEffect(ventaId) {
        // Only a route argument that parses to a positive int opens a detail, so null, "-1" or
        // non-numeric text do nothing. Keying the effect on ventaId reruns it only when the
        // argument changes, so closing the modal does not reopen it on recomposition.
        ventaId?.toIntOrNull()?.takeIf { it > 0 }?.let { viewModel.seleccionarVenta(it) }
    }
    Column(Modifier.fillMaxSize()) {
        TopAppBar(
            title = { Text(stringResource(R.string.opciones_reporte_ventas)) },
            navigationIcon = {
                IconButton(onClick = onVolver) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.comun_volver))
                }
            },
        )
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 8.dp)) {
            Filtros(viewModel)
            Totales(viewModel)
            // Branch order sets precedence: while cargando, the spinner hides any error and the
            // list. An error hides the list, and "no sales" shows only when neither applies.
            when {
                viewModel.cargando -> Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
                viewModel.mensajeError != null -> Text(viewModel.mensajeError.orEmpty(), color = fiushDanger)
                viewModel.ventasFiltradas.isEmpty() -> Text(stringResource(R.string.rv_sin_ventas))
                else -> viewModel.ventasFiltradas.forEach { v ->
                    FilaVenta(v) { viewModel.seleccionarVenta(v.id) }
                    HorizontalDivider()
                }
            }
        }
    }
    // The detail dialog is tied to the selected id, not to detalleVenta, so it opens at once and
    // shows its own spinner while the detail loads.
    if (viewModel.ventaSeleccionadaId != null) ModalDetalle(viewModel)
    // Shown whenever imagenAmpliada is set. Tapping the image or dismissing the dialog calls
    // cerrarImagen.
    viewModel.imagenAmpliada?.let { imagen ->
        Dialog(onDismissRequest = viewModel::cerrarImagen) {
            Image(imagen, contentDescription = null, modifier = Modifier.fillMaxWidth().clickable { viewModel.cerrarImagen() })
        }
    }
}

@Composable
private fun Filtros(vm: ReporteVentaViewModel) {
    Column(Modifier.padding(vertical = 6.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The setter runs before cargar so the reload already uses the new date.
            CampoFecha(stringResource(R.string.reporte_caja_desde), vm.desde, Modifier.weight(1f)) { vm.cambiarDesde(it); vm.cargar() }
            CampoFecha(stringResource(R.string.reporte_caja_hasta), vm.hasta, Modifier.weight(1f)) { vm.cambiarHasta(it); vm.cargar() }
        }
        // Origen, método y usuario se filtran en el servidor: cada cambio recarga.
        Chips(stringResource(R.string.rv_origen), ORIGENES.map { it to etiquetaOrigen(it) }, vm.origenFiltro) { vm.cambiarOrigen(it); vm.cargar() }
        // Chips carry the method slug as the filter value and show its nombre. User chips use the
        // username as both value and label.
        Chips(stringResource(R.string.rv_metodo), vm.metodosPago.map { it.slug to it.nombre }, vm.metodoFiltro) { vm.cambiarMetodo(it); vm.cargar() }
        Chips(stringResource(R.string.rv_usuario), vm.usuariosDisponibles.map { it to it }, vm.usuarioFiltro) { vm.cambiarUsuario(it); vm.cargar() }
        // Cliente y horas se aplican en el cliente, sin recargar.
        OutlinedTextField(vm.clienteFiltro, { vm.clienteFiltro = it }, label = { Text(stringResource(R.string.rv_cliente)) }, singleLine = true, modifier = Modifier.fillMaxWidth())
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(vm.horaDesde, { vm.horaDesde = it }, label = { Text(stringResource(R.string.rv_hora_desde)) }, singleLine = true, modifier = Modifier.weight(1f))
            OutlinedTextField(vm.horaHasta, { vm.horaHasta = it }, label = { Text(stringResource(R.string.rv_hora_hasta)) }, singleLine = true, modifier = Modifier.weight(1f))
        }
    }
}

@Composable
private fun etiquetaOrigen(origen: String): String = when (origen) {
    "mesa" -> stringResource(R.string.rv_origen_mesa)
    "caja_rapida" -> stringResource(R.string.rv_origen_caja_rapida)
    "domicilio" -> stringResource(R.string.rv_origen_domicilio)
    else -> origen
}

@Composable
private fun etiquetaPaso(paso: String): String = when (paso) {
    "llamada_en" -> stringResource(R.string.rv_paso_llamada)
    "asignada_en" -> stringResource(R.string.rv_paso_asignada)
    "en_camino_en" -> stringResource(R.string.rv_paso_en_camino)
    "entregada_en" -> stringResource(R.string.rv_paso_entregada)
    "cerrada_en" -> stringResource(R.string.rv_paso_cerrada)
    else -> paso
}

/** Fila de opciones con "Todos" (null) primero. */
@Composable
private fun Chips(titulo: String, opciones: List<Pair<String, String>>, elegido: String?, onElegir: (String?) -> Unit) {
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(titulo, style = MaterialTheme.typography.labelMedium)
        // The "all" chip is the null choice. A chosen value that is missing from opciones leaves
        // no chip selected.
        FilterChip(selected = elegido == null, onClick = { onElegir(null) }, label = { Text(stringResource(R.string.rv_todos)) })
        opciones.forEach { (valor, etiqueta) ->
            FilterChip(selected = elegido == valor, onClick = { onElegir(valor) }, label = { Text(etiqueta) })
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun CampoFecha(etiqueta: String, fecha: LocalDate, modifier: Modifier, onCambiar: (LocalDate) -> Unit) {
    // Each date field keeps its own open flag, so the two buttons never share a dialog.
    var abierto by remember { mutableStateOf(false) }
    OutlinedButton(onClick = { abierto = true }, modifier = modifier) { Text("$etiqueta: ${fecha.format(FORMATO_FECHA)}") }
    if (abierto) {
        // El selector trabaja en milisegundos de medianoche UTC.
        val estado = rememberDatePickerState(initialSelectedDateMillis = fecha.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli())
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

@Composable
private fun Totales(vm: ReporteVentaViewModel) {
    Card(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        Row(Modifier.fillMaxWidth().padding(10.dp), horizontalArrangement = Arrangement.SpaceBetween) {
            // The count reads ventasActivas while the list renders ventasFiltradas, so the count
            // and the number of rows can differ.
            Text(stringResource(R.string.rv_cantidad, vm.ventasActivas.size))
            Text(stringResource(R.string.rv_total, formatoMoneda(vm.totalVentas)), fontWeight = FontWeight.Bold)
            Text(stringResource(R.string.rv_propinas, formatoMoneda(vm.totalPropinas)))
        }
    }
}

@Composable
private fun FilaVenta(v: VentaResumen, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            // A table number, when present, replaces the origin label as the place shown.
            val lugar = v.mesaNumero?.let { stringResource(R.string.rv_mesa, it) } ?: etiquetaOrigen(v.origen)
            Text("#${v.id} · $lugar", fontWeight = FontWeight.Bold)
            Text(
                listOfNotNull(v.creadoEn.take(16).replace('T', ' '), v.usuarioUsername, v.clienteNombre, v.metodosPago.joinToString()).joinToString(" · "),
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Column(horizontalAlignment = Alignment.End) {
            Text(formatoMoneda(v.neta), fontWeight = FontWeight.SemiBold)
            // A voided sale keeps its amount and adds the red "voided" tag under it.
            if (v.anulada) Text(stringResource(R.string.rv_anulada), color = fiushDanger)
        }
    }
}

@Composable
private fun Dato(etiqueta: String, valor: String) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(etiqueta)
        Text(valor, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
private fun ModalDetalle(vm: ReporteVentaViewModel) {
    Dialog(onDismissRequest = vm::cerrarModalDetalle) {
        Card {
            Column(Modifier.verticalScroll(rememberScrollState()).padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // The fallback to 0 covers a recomposition in which the selected id has already
                // been cleared.
                Text(stringResource(R.string.rv_venta, vm.ventaSeleccionadaId ?: 0), fontWeight = FontWeight.Bold)
                // Spinner, error, success message and content are independent checks, so several
                // can show together.
                if (vm.cargandoDetalle) CircularProgressIndicator()
                vm.errorDetalle?.let { Text(it, color = fiushDanger) }
                vm.mensajeExitoAccion?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
                vm.detalleVenta?.let { d -> ContenidoDetalle(vm, d) }
                TextButton(onClick = vm::cerrarModalDetalle, modifier = Modifier.align(Alignment.End)) {
                    Text(stringResource(R.string.reporte_venta_modal_cerrar))
                }
            }
        }
    }
    // The void dialog is composed next to the detail modal, not inside it, so it opens over the
    // detail.
    if (vm.mostrandoDialogoAnular) {
        AlertDialog(
            onDismissRequest = vm::cerrarDialogoAnular,
            title = { Text(stringResource(R.string.rv_anular_titulo)) },
            text = {
                Column {
                    OutlinedTextField(vm.motivoAnulacion, { vm.motivoAnulacion = it }, label = { Text(stringResource(R.string.rv_motivo)) })
                    // The same errorDetalle also shows in the modal, so a failed void is visible
                    // in both dialogs.
                    vm.errorDetalle?.let { Text(it, color = fiushDanger) }
                }
            },
            confirmButton = {
                TextButton(onClick = vm::confirmarAnulacion, enabled = !vm.cargandoAnulacion) { Text(stringResource(R.string.rv_anular)) }
            },
            dismissButton = { TextButton(onClick = vm::cerrarDialogoAnular) { Text(stringResource(R.string.btn_cancelar)) } },
        )
    }
}

@Composable
private fun ContenidoDetalle(vm: ReporteVentaViewModel, d: VentaDetalle) {
    Text(listOfNotNull(etiquetaOrigen(d.origen), d.mesaNumero?.let { stringResource(R.string.rv_mesa, it) }, d.clienteNombre, d.usuarioUsername, d.creadoEn.take(16).replace('T', ' ')).joinToString(" · "))
    if (d.anulada) {
        Text(stringResource(R.string.rv_anulada_por, d.anuladaPor.orEmpty(), d.anuladaMotivo.orEmpty()), color = fiushDanger)
    }
    HorizontalDivider()
    // Each line shows quantity × name with its subtotal.
    d.items.forEach { i -> Dato("${i.cantidad} × ${i.nombre}", formatoMoneda(i.subtotal)) }
    HorizontalDivider()
    Dato(stringResource(R.string.rv_subtotal), formatoMoneda(d.subtotal))
    // Discount and delivery rows appear only when they are not exactly 0.0. Tip and total always
    // show.
    if (d.descuento != 0.0) Dato(stringResource(R.string.rv_descuento), formatoMoneda(d.descuento))
    if (d.domicilio != 0.0) Dato(stringResource(R.string.rv_domicilio), formatoMoneda(d.domicilio))
    Dato(stringResource(R.string.rv_propina), formatoMoneda(d.propina))
    Dato(stringResource(R.string.rv_total_venta), formatoMoneda(d.total))
    // Payments are labelled with the raw metodo string, not a translated name.
    d.pagos.forEach { p -> Dato(p.metodo, formatoMoneda(p.monto)) }
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        OutlinedButton(onClick = vm::reimprimirFactura) { Text(stringResource(R.string.rv_reimprimir)) }
        OutlinedButton(onClick = vm::verComprobante, enabled = !vm.cargandoComprobante) { Text(stringResource(R.string.rv_comprobante)) }
        // The delivery button exists only for sales with tieneEntrega, and voiding only for sales
        // not yet voided.
        if (d.tieneEntrega) OutlinedButton(onClick = vm::alternarReporteEntrega) { Text(stringResource(R.string.rv_entrega)) }
        if (!d.anulada) Button(onClick = vm::abrirDialogoAnular) { Text(stringResource(R.string.rv_anular)) }
    }
    // The delivery sheet expands inline below the buttons and reads its data from the view model.
    if (vm.entregaAbierta) HojaEntrega(vm)
}

@Composable
private fun HojaEntrega(vm: ReporteVentaViewModel) {
    val e = vm.reporteEntrega
    when {
        // Three states: with a report, its data. With no report and no failure, a spinner. With no
        // report after a failure, nothing at all.
        e != null -> Column {
            e.domiciliarioNombre?.let { Dato(stringResource(R.string.rv_domiciliario), listOfNotNull(it, e.domiciliarioPlaca).joinToString(" · ")) }
            e.confirmadaPor?.let { Dato(stringResource(R.string.rv_confirmada_por), it) }
            // Each step key goes through etiquetaPaso, and its time is trimmed to minutes like the
            // sale timestamps.
            e.pasos.forEach { (paso, cuando) -> Dato(etiquetaPaso(paso), cuando.take(16).replace('T', ' ')) }
            e.evidenciaNota?.let { Text(it) }
            vm.fotoEntrega?.let { foto ->
                Spacer(Modifier.height(4.dp))
                // Tapping the 96 dp thumbnail calls ampliarFotoEntrega. The screen-level dialog
                // shows whatever imagenAmpliada holds.
                Image(foto, contentDescription = stringResource(R.string.rv_foto_entrega), modifier = Modifier.size(96.dp).clickable { vm.ampliarFotoEntrega() })
            }
        }
        !vm.falloEntrega -> CircularProgressIndicator()
    }
}
