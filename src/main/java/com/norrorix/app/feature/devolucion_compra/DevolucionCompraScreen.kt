/*
 * Builds the Compose screen for returning purchased goods to a supplier: a supplier search, an
 * article search, a table of returned rows, a reason field and a footer with the total and the
 * actions. All business state lives in DevolucionCompraViewModel; these composables read its
 * properties and call its methods, and keep only UI state locally (the open cell, focus
 * requesters, dropdown expansion). Two effects collect view-model flows for the screen's lifetime:
 * one for notices and one that scrolls to the reason field and focuses it. Dialogs sit outside the
 * main column and are driven by state: a row-cell editor, the settlement dialog while
 * liquidacionAbierta is true, and a blocking progress dialog while registrando is true.
 */
package com.norrorix.app.feature.devolucion_compra

import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.viewmodel.compose.viewModel
import com.norrorix.app.R
import com.norrorix.app.feature.compra.ALTO_FILA_PAGO
import com.norrorix.app.feature.compra.Cantidades
import com.norrorix.app.feature.compra.CeldaEditable
import com.norrorix.app.feature.compra.Encabezado
import com.norrorix.app.feature.compra.EncabezadoFilas
import com.norrorix.app.feature.compra.FilaPlanilla
import com.norrorix.app.feature.compra.NombreFila
import com.norrorix.app.feature.compra.ModalCantidad
import com.norrorix.app.feature.compra.PagoFila
import com.norrorix.app.feature.compra.ResultadoArticulo
import com.norrorix.app.feature.compra.ResultadoProveedor
import com.norrorix.app.feature.compra.Resultados
import com.norrorix.app.feature.compra.TotalFila
import com.norrorix.app.feature.compra.moneda
import com.norrorix.app.ui.components.FranjaErrorSinTurno
import com.norrorix.app.ui.theme.fiushDanger
import kotlinx.coroutines.launch

/** Devolución de compra a proveedor. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DevolucionCompraScreen(
    onVolver: () -> Unit,
    onAbrirTurno: () -> Unit = {},
    viewModel: DevolucionCompraViewModel = viewModel(),
) {
    val context = LocalContext.current
    val listState = rememberLazyListState()
    val motivoFocus = remember { FocusRequester() }
    // Stores the row's rowId and the cell rather than the row, so the editor below re-reads the
    // current row from viewModel.filas on every recomposition and always shows fresh values; null
    // means no editor is open.
    var celdaAbierta by remember { mutableStateOf<Pair<Int, Celda>?>(null) }

    // LaunchedEffect(Unit) starts once when the screen enters composition and is cancelled when it
    // leaves, so notices are collected exactly for the screen's lifetime, with the context passed
    // to AvisoCompraCollector.
    LaunchedEffect(Unit) {
        viewModel.avisos.collect(AvisoCompraCollector(context))
    }
    LaunchedEffect(Unit) {
        viewModel.enfocarMotivo.collect {
            // El motivo va después de los 3 items fijos y de las filas.
            launch {
                // Example: with 2 rows the items are proveedor 0, articulo 1, planilla 2, rows 3
                // and 4, motivo 5, and 3 + 2 = 5; this holds only because the "planilla" item is
                // always emitted, even when it draws nothing.
                listState.animateScrollToItem(3 + viewModel.filas.size)
                // requestFocus throws if the requester is not attached to a composed node, for
                // example if the item is not laid out yet; runCatching drops that failure instead
                // of crashing.
                runCatching { motivoFocus.requestFocus() }
            }
        }
    }

    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        TopAppBar(
            title = { Text(stringResource(R.string.dc_title), fontWeight = FontWeight.Bold) },
            navigationIcon = {
                IconButton(onClick = onVolver) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.venta_volver))
                }
            },
        )
        // Compared with == false so a null (unknown) turn state shows no banner; only a known
        // closed turn does.
        if (viewModel.turnoAbierto == false) {
            FranjaErrorSinTurno(
                stringResource(R.string.dc_sin_turno),
                onAbrirTurno,
                Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
            )
        }
        // weight(1f) gives the list all the height left over by the bar and banner, so the footer
        // Pie stays pinned at the bottom.
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            state = listState,
            contentPadding = PaddingValues(start = 12.dp, end = 12.dp, bottom = 16.dp),
        ) {
            item(key = "proveedor") { BuscadorProveedor(viewModel) }
            item(key = "articulo") { BuscadorArticulo(viewModel) }
            // The item is always added and decides inside itself whether to draw the header, which
            // keeps the fixed item count at 3 for the scroll index above.
            item(key = "planilla") { if (viewModel.filas.isNotEmpty()) EncabezadoTabla() }
            // Keyed by rowId so that removing or reordering rows keeps each row's composition with
            // its own data; odd indexes get the zebra shading.
            itemsIndexed(viewModel.filas, key = { _, f -> f.rowId }) { index, fila ->
                FilaTabla(
                    fila = fila,
                    zebra = index % 2 == 1,
                    onBorrar = { viewModel.quitarFila(fila.rowId) },
                    onAbrir = { celda -> celdaAbierta = fila.rowId to celda },
                )
            }
            item(key = "motivo") {
                OutlinedTextField(
                    value = viewModel.motivo,
                    onValueChange = { viewModel.cambiarMotivo(it) },
                    modifier = Modifier.fillMaxWidth().padding(top = 12.dp).focusRequester(motivoFocus),
                    label = { Text(stringResource(R.string.dc_motivo)) },
                )
            }
        }
        Pie(viewModel)
    }

    // If the row was removed while its cell was open, the lookup returns null and no editor is
    // drawn.
    celdaAbierta?.let { (rowId, celda) ->
        val fila = viewModel.filas.firstOrNull { it.rowId == rowId }
        if (fila != null) {
            // Quantity uses the shared ModalCantidad, which gets the unit data and the formatted
            // subtotal, writes the new amount through cambiarFila and clears celdaAbierta on
            // dismiss; every other cell goes to ModalCampo.
            if (celda == Celda.CANTIDAD) {
                ModalCantidad(
                    fila.nombre,
                    fila.cantidad,
                    fila.unidad,
                    fila.cantidadPorUnidad,
                    moneda(fila.subtotal),
                    { nueva -> viewModel.cambiarFila(fila.rowId) { it.copy(cantidad = nueva) } },
                    { celdaAbierta = null },
                )
            } else {
                ModalCampo(fila, celda, viewModel) { celdaAbierta = null }
            }
        }
    }

    if (viewModel.liquidacionAbierta) ModalLiquidacion(viewModel)

    // Both dismiss paths are turned off and onDismissRequest is empty, so the user cannot close
    // this dialog; it goes away only when registrando turns false again.
    if (viewModel.registrando) {
        Dialog(
            onDismissRequest = {},
            properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false),
        ) {
            Surface(shape = RoundedCornerShape(12.dp), tonalElevation = 4.dp) {
                Row(Modifier.padding(20.dp), verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(modifier = Modifier.padding(end = 12.dp))
                    Text(stringResource(R.string.dc_registrando))
                }
            }
        }
    }
}

// -- Proveedor ---------------------------------------------------------------

@Composable
internal fun BuscadorProveedor(viewModel: DevolucionCompraViewModel) {
    // actual is read once per composition and used both for the clear button and for the summary
    // line.
    val actual = viewModel.proveedor
    Column(Modifier.padding(top = 8.dp)) {
        OutlinedTextField(
            value = viewModel.busquedaProveedor,
            onValueChange = { viewModel.busquedaProveedor = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.dc_proveedor)) },
            placeholder = { Text(stringResource(R.string.co_buscar_proveedor_placeholder)) },
            leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
            trailingIcon = {
                if (actual != null || viewModel.busquedaProveedor.isNotEmpty()) {
                    // The clear button shows when a supplier is chosen or text has been typed, so
                    // either state can be reset with one tap.
                    IconButton(onClick = { viewModel.quitarProveedor() }) {
                        Icon(Icons.Default.Close, contentDescription = stringResource(R.string.op_limpiar))
                    }
                }
            },
            singleLine = true,
        )
        // Joins the non-blank name and nit with " · "; with a blank nit only the name shows, and
        // with no supplier resumen is null and the "no supplier" string is used.
        val resumen = actual?.let { listOf(it.nombre, it.nit).filter(String::isNotBlank).joinToString(" · ") }
        Text(
            text = resumen ?: stringResource(R.string.co_sin_proveedor),
            modifier = Modifier.padding(start = 4.dp, top = 2.dp),
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            color = MaterialTheme.colorScheme.primary,
        )
        val q = viewModel.busquedaProveedor.trim()
        // Results show only for 2 or more trimmed characters ("a" hides them, "ab" shows them),
        // and not while the raw field text equals the chosen supplier's name.
        if (q.length >= 2 && viewModel.busquedaProveedor != actual?.nombre) {
            val encontrados = viewModel.proveedoresEncontrados
            // Resultados is told whether the list is empty; each result gets index > 0 so the
            // first entry is marked differently from the rest.
            Resultados(encontrados.isEmpty()) {
                encontrados.forEachIndexed { index, proveedor ->
                    ResultadoProveedor(proveedor, index > 0) { viewModel.elegirProveedor(proveedor) }
                }
            }
        }
    }
}

// -- Artículo ----------------------------------------------------------------

@Composable
internal fun BuscadorArticulo(viewModel: DevolucionCompraViewModel) {
    Column(Modifier.padding(top = 8.dp)) {
        OutlinedTextField(
            value = viewModel.busquedaArticulo,
            onValueChange = { viewModel.busquedaArticulo = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.dc_articulo)) },
            placeholder = { Text(stringResource(R.string.co_buscar_placeholder)) },
            leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
            singleLine = true,
        )
        Text(
            text = stringResource(R.string.dc_alcance),
            modifier = Modifier.padding(start = 4.dp, top = 2.dp),
            fontSize = 11.sp,
            color = MaterialTheme.colorScheme.secondary,
        )
        // Same 2-character threshold as the supplier search but without the name check, because
        // choosing an article calls agregar and does not compare against the field text.
        if (viewModel.busquedaArticulo.trim().length >= 2) {
            val encontrados = viewModel.articulosEncontrados
            Resultados(encontrados.isEmpty()) {
                encontrados.forEachIndexed { index, articulo ->
                    ResultadoArticulo(articulo, index > 0) { viewModel.agregar(articulo) }
                }
            }
        }
    }
}

// -- Planilla ----------------------------------------------------------------

@Composable
internal fun EncabezadoTabla() = EncabezadoFilas {
    // The header weights 1.5, 0.6, 1 and 1.1 must stay equal to the row weights so the columns
    // line up.
    Encabezado(stringResource(R.string.co_articulo), Modifier.weight(1.5f))
    // Numeric columns are end-aligned to match the right-aligned values in FilaTabla.
    Encabezado(stringResource(R.string.co_cantidad), Modifier.weight(0.6f), TextAlign.End)
    Encabezado(stringResource(R.string.co_costo), Modifier.weight(1f), TextAlign.End)
    Encabezado(stringResource(R.string.co_subtotal), Modifier.weight(1.1f), TextAlign.End)
}

/**
 * Draws one table row with the same four weights as EncabezadoTabla; only the quantity and cost
 * cells open an editor, and the subtotal is read-only.
 */
@Composable
private fun FilaTabla(
    fila: FilaDevolucion,
    zebra: Boolean,
    onBorrar: () -> Unit,
    onAbrir: (Celda) -> Unit,
) {
    FilaPlanilla(zebra, onBorrar) {
        NombreFila(fila.nombre, Modifier.weight(1.5f))
        // The quantity is formatted together with cantidadPorUnidad through Cantidades.formatear,
        // and tapping it reports Celda.CANTIDAD.
        CeldaEditable(Cantidades.formatear(fila.cantidad, fila.cantidadPorUnidad), Modifier.weight(0.6f), true) { onAbrir(Celda.CANTIDAD) }
        // Shows the parsed costoNum formatted as money, while the editor works on the raw costo
        // text.
        CeldaEditable(moneda(fila.costoNum), Modifier.weight(1f)) { onAbrir(Celda.COSTO) }
        TotalFila(moneda(fila.subtotal), Modifier.weight(1.1f))
    }
}

// -- Modal de edición (costo) ------------------------------------------------

@Composable
private fun ModalCampo(
    fila: FilaDevolucion,
    celda: Celda,
    viewModel: DevolucionCompraViewModel,
    onDismiss: () -> Unit,
) {
    // Focus is requested once when the editor opens; runCatching covers the case where the text
    // field is not attached yet.
    val focus = remember { FocusRequester() }
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    val esCantidad = celda == Celda.CANTIDAD

    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(16.dp), tonalElevation = 6.dp) {
            // The initial text is taken only once per dialog, so later changes to the row do not
            // overwrite what the user is typing; cost starts from the raw costo string, quantity
            // from its Double text.
            var valor by remember { mutableStateOf(if (esCantidad) fila.cantidad.toString() else fila.costo) }
            // A quantity that does not parse keeps the old value (typing "abc" over 3.0 leaves
            // 3.0), while cost is stored exactly as typed, with no parsing here; the dialog closes
            // after the update either way.
            val aceptar = {
                viewModel.cambiarFila(fila.rowId) { actual ->
                    if (esCantidad) actual.copy(cantidad = valor.toDoubleOrNull() ?: actual.cantidad)
                    else actual.copy(costo = valor)
                }
                onDismiss()
            }
            Column(Modifier.widthIn(min = 320.dp, max = 420.dp).padding(16.dp)) {
                Text(fila.nombre, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                Text(
                    stringResource(if (esCantidad) R.string.co_cantidad else R.string.co_costo),
                    fontSize = 12.sp,
                    color = MaterialTheme.colorScheme.secondary,
                )
                OutlinedTextField(
                    value = valor,
                    onValueChange = { valor = it },
                    modifier = Modifier.fillMaxWidth().padding(top = 10.dp).focusRequester(focus),
                    singleLine = true,
                    keyboardOptions =
                        KeyboardOptions(keyboardType = KeyboardType.Decimal, imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { aceptar() }),
                )
                Row(
                    Modifier.fillMaxWidth().padding(top = 10.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(stringResource(R.string.co_subtotal))
                    // Shows the row's stored subtotal, which changes only after accepting, not
                    // while typing.
                    Text(moneda(fila.subtotal), fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
                }
                Row(
                    Modifier.fillMaxWidth().padding(top = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
                ) {
                    OutlinedButton(onClick = onDismiss) { Text(stringResource(R.string.cancelar)) }
                    Button(onClick = aceptar) { Text(stringResource(R.string.aceptar)) }
                }
            }
        }
    }
}

// -- Pie y liquidación -------------------------------------------------------

@Composable
private fun Pie(viewModel: DevolucionCompraViewModel) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f),
    ) {
        Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.co_total), Modifier.weight(1f), fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Text(moneda(viewModel.total), fontSize = 18.sp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
            }
            Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Clearing is allowed only when not registering and there is something to clear:
                // rows, a chosen supplier or a non-blank reason; typed search text alone does not
                // enable it.
                val puedeVaciar = !viewModel.registrando &&
                    (viewModel.filas.isNotEmpty() || viewModel.proveedor != null || viewModel.motivo.isNotBlank())
                OutlinedButton(
                    modifier = Modifier.weight(1f).height(46.dp),
                    enabled = puedeVaciar,
                    onClick = PieVaciarPlanilla(viewModel),
                    border = BorderStroke(1.dp, fiushDanger),
                ) { Text(stringResource(R.string.dc_vaciar), fontWeight = FontWeight.Bold, color = fiushDanger) }
                // Registering needs at least one row and no registration running; supplier and
                // reason are not checked here.
                Button(
                    modifier = Modifier.weight(1.2f).height(46.dp),
                    enabled = viewModel.filas.isNotEmpty() && !viewModel.registrando,
                    onClick = PieIniciarRegistro(viewModel),
                ) { Text(stringResource(R.string.dc_registrar), fontWeight = FontWeight.Bold) }
            }
        }
    }
}

@Composable
private fun ModalLiquidacion(viewModel: DevolucionCompraViewModel) {
    // Tapping outside or pressing back runs the same close handler built from the view model as
    // the settlement dialog's own flow.
    Dialog(
        onDismissRequest = ModalLiquidacionCerrarLiquidacion(viewModel),
        // Sin el ancho por defecto de la plataforma: el Surface ocupa el 94% del ancho.
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(modifier = Modifier.fillMaxWidth(0.94f), shape = RoundedCornerShape(16.dp), tonalElevation = 6.dp) {
            Column(Modifier.padding(16.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.co_total), Modifier.weight(1f), fontWeight = FontWeight.Bold)
                    Text(moneda(viewModel.total), fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
                }
                // One editable line is drawn per entry in viewModel.liquidacion; the add button
                // appends through the handler built from the view model.
                viewModel.liquidacion.forEach { fila -> FilaLiquidacion(fila, viewModel) }
                TextButton(onClick = ModalLiquidacionAgregarFila(viewModel)) { Text(stringResource(R.string.co_agregar_pago)) }
                Row(
                    Modifier.fillMaxWidth().padding(top = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
                ) {
                    OutlinedButton(onClick = ModalLiquidacionCerrarBoton(viewModel)) { Text(stringResource(R.string.cancelar)) }
                    // Disabled while registrando is true, so the confirm button cannot be pressed
                    // again while a registration is in progress.
                    Button(onClick = ModalLiquidacionConfirmar(viewModel), enabled = !viewModel.registrando) {
                        Text(stringResource(R.string.dc_registrar))
                    }
                }
            }
        }
    }
}

/** Una fila de liquidación: selector de método + monto + quitar. */
@Composable
private fun FilaLiquidacion(fila: PagoFila, viewModel: DevolucionCompraViewModel) {
    // Local dropdown state; each settlement line has its own because remember is scoped to this
    // call.
    var abierto by remember { mutableStateOf(false) }
    val cuentaProv = stringResource(R.string.dc_metodo_cuenta)
    val cambioArt = stringResource(R.string.dc_metodo_cambio)
    // The options are the view model's payment methods as slug/name pairs, plus two supplier-only
    // options ("cuenta_proveedor" and "cambio_articulo") when a supplier is chosen.
    val opciones = buildList {
        viewModel.metodos.forEach { add(it.slug to it.nombre) }
        if (viewModel.proveedor != null) {
            add("cuenta_proveedor" to cuentaProv)
            add("cambio_articulo" to cambioArt)
        }
    }
    // If the line's method is not among the options, for example "cuenta_proveedor" after the
    // supplier was cleared, the label falls back to the uppercased slug, "CUENTA_PROVEEDOR".
    val etiqueta = opciones.firstOrNull { it.first == fila.metodo }?.second ?: fila.metodo.uppercase()
    Row(Modifier.padding(vertical = 3.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        // The Box anchors the DropdownMenu under the method button and shares the row width
        // equally with the amount field.
        Box(Modifier.weight(1f)) {
            OutlinedButton(
                onClick = { abierto = true },
                modifier = Modifier.fillMaxWidth().height(ALTO_FILA_PAGO),
                shape = RoundedCornerShape(4.dp),
                contentPadding = PaddingValues(horizontal = 10.dp),
            ) {
                Text(etiqueta, modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                Icon(Icons.Default.ArrowDropDown, contentDescription = null)
            }
            DropdownMenu(expanded = abierto, onDismissRequest = { abierto = false }) {
                opciones.forEach { (slug, nombre) ->
                    DropdownMenuItem(
                        text = { Text(nombre) },
                        onClick = {
                            viewModel.cambiarFilaLiquidacion(fila.id) { it.copy(metodo = slug) }
                            abierto = false
                        },
                    )
                }
            }
        }
        // Every keystroke is stored as raw text in the line's monto through
        // cambiarFilaLiquidacion; nothing is parsed here.
        OutlinedTextField(
            value = fila.monto,
            onValueChange = { v -> viewModel.cambiarFilaLiquidacion(fila.id) { it.copy(monto = v) } },
            modifier = Modifier.weight(1f).height(ALTO_FILA_PAGO),
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        )
        // Removes the settlement line by its id, so lines with the same method and amount are
        // still told apart.
        IconButton(onClick = { viewModel.quitarFilaLiquidacion(fila.id) }, modifier = Modifier.size(36.dp)) {
            Icon(Icons.Default.Close, contentDescription = stringResource(R.string.op_limpiar), modifier = Modifier.size(16.dp))
        }
    }
}
