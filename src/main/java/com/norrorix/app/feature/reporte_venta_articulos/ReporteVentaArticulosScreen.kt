/*
 * Shows a sales-by-article report as one scrolling column: date and search filters, a body that
 * switches between a spinner, an error, an empty message or the table, and a totals footer. All of
 * it is read from a ReporteVentaArticulosViewModel. A date is changed through a picker dialog,
 * which stores the new bound and then calls cargar. Tapping a row opens a detail dialog whose edit
 * button, shown only for a numeric id and the right permission, sets recargarAlVolver before
 * navigating, so the LaunchedEffect reloads when the screen comes back. The formatting helpers and
 * precioPromedio are shared by the table row, the detail dialog and the footer.
 */
package com.norrorix.app.feature.reporte_venta_articulos

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.viewmodel.compose.viewModel
import com.norrorix.app.R
import com.norrorix.app.core.moneda.Moneda
import com.norrorix.app.core.network.ArticuloVendido
import com.norrorix.app.core.network.Permisos
import com.norrorix.app.core.network.TotalesArticulos
import com.norrorix.app.ui.theme.fiushDanger
import com.norrorix.app.ui.theme.fiushNaranja
import java.text.NumberFormat
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale

// Formato de moneda, delegado a [Moneda].
internal fun formatoMoneda(valor: Double): String = Moneda.formatear(valor)

// Número con hasta 2 decimales (la cantidad vendida puede ser fraccionaria).
private val LOCALE_CO = Locale("es", "CO")

/**
 * A new formatter is built on each call, so no mutable NumberFormat instance is shared between
 * callers. Whole values print without decimals and fractions use the Colombian decimal comma: 3.0
 * gives "3" and 2.5 gives "2,5".
 */
internal fun formatoNumero(valor: Double): String =
    NumberFormat.getNumberInstance(LOCALE_CO).apply { maximumFractionDigits = 2 }.format(valor)

/**
 * The callback receives the article's numeric id, parsed in DetalleArticulo, not a list position.
 * The default view model comes from viewModel(), so it is scoped to the current
 * ViewModelStoreOwner and keeps its state across recompositions.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReporteVentaArticulosScreen(
    onVolver: () -> Unit,
    onEditarArticulo: (Int) -> Unit = ReporteVentaArticulosScreenVacio,
    viewModel: ReporteVentaArticulosViewModel = viewModel(),
) {
    // Al volver de editar un artículo se recarga el reporte.
    LaunchedEffect(Unit) {
        // The effect is keyed on Unit, so it runs when the screen enters composition, not on each
        // recomposition. Only entries after an edit reload, because the flag is set just before
        // navigating to the editor.
        if (viewModel.recargarAlVolver) {
            // The flag is cleared before cargar is called, so a later re-entry without a new edit
            // does not reload again.
            viewModel.recargarAlVolver = false
            viewModel.cargar()
        }
    }
    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        TopAppBar(
            title = ventaArticulosTitulo,
            navigationIcon = { IconButton(onClick = onVolver, content = ventaArticulosVolverIcon) },
        )
        // Filtros y tabla juntos en el área con scroll.
        Column(Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())) {
            Filtros(viewModel)
            // The branches are checked in order. While cargando is true, an old error or list
            // stays hidden, and an error is shown in preference to the empty-list message.
            when {
                viewModel.cargando -> Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
                // The property is read a second time here rather than smart-cast, so orEmpty turns
                // the nullable value into the String that Text needs.
                viewModel.mensajeError != null -> Text(
                    viewModel.mensajeError.orEmpty(), modifier = Modifier.padding(16.dp), color = fiushDanger,
                )
                // An empty list with no error and no load in progress shows the "no data" text in
                // place of a table with headers only.
                viewModel.articulos.isEmpty() -> Text(
                    stringResource(R.string.venta_art_vacio),
                    modifier = Modifier.padding(16.dp),
                    color = MaterialTheme.colorScheme.secondary,
                )
                else -> Tabla(
                    viewModel.articulos,
                    onEditarArticulo = { idx ->
                        viewModel.recargarAlVolver = true
                        onEditarArticulo(idx)
                    },
                )
            }
            // The footer is shown in every branch. While loading it gets null, so it shows zero
            // items and "—" instead of the previous totals.
            Pie(if (viewModel.cargando) null else viewModel.totales)
        }
    }
}

@Composable
private fun Filtros(viewModel: ReporteVentaArticulosViewModel) {
    // The dialog flags are kept locally with remember rather than in the view model. They survive
    // recomposition, but not a configuration change.
    var mostrandoDesde by remember { mutableStateOf(false) }
    var mostrandoHasta by remember { mutableStateOf(false) }
    // Fechas lado a lado y, debajo, la búsqueda y el botón BUSCAR a todo el ancho.
    Surface(Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.25f)) {
        Column(Modifier.padding(horizontal = 10.dp, vertical = 8.dp)) {
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Both date fields use the same weight of 1f, so they split the row evenly. The
                // value is formatted with FORMATO_FECHA as day/month/year.
                CampoToque(
                    etiqueta = stringResource(R.string.reporte_caja_desde),
                    valor = viewModel.desde.format(FORMATO_FECHA),
                    onClick = { mostrandoDesde = true },
                    modifier = Modifier.weight(1f),
                )
                CampoToque(
                    etiqueta = stringResource(R.string.reporte_caja_hasta),
                    valor = viewModel.hasta.format(FORMATO_FECHA),
                    onClick = { mostrandoHasta = true },
                    modifier = Modifier.weight(1f),
                )
            }
            Spacer(Modifier.height(6.dp))
            Etiqueta(stringResource(R.string.venta_art_buscar))
            // The search text comes from viewModel.buscar, and each edit goes to the handler that
            // FiltrosBuscar builds, so the field shows whatever the view model holds.
            CampoTexto(
                valor = viewModel.buscar,
                onCambiar = FiltrosBuscar(viewModel),
                pista = stringResource(R.string.venta_art_buscar_pista),
            )
            Spacer(Modifier.height(8.dp))
            // Vertical content padding is zeroed so the one-line label fits inside the fixed 36 dp
            // height.
            Button(
                onClick = FiltrosRecargar(viewModel),
                modifier = Modifier.fillMaxWidth().height(36.dp),
                shape = RoundedCornerShape(6.dp),
                contentPadding = PaddingValues(vertical = 0.dp),
            ) {
                Text(stringResource(R.string.venta_art_btn_buscar), fontSize = 12.sp, maxLines = 1)
            }
        }
    }
    // On confirm the new start date is stored with cambiarDesde before cargar is called, and only
    // then is the dialog closed. Nothing here checks the new bound against hasta.
    if (mostrandoDesde) {
        SelectorFecha(
            inicial = viewModel.desde,
            onConfirmar = { viewModel.cambiarDesde(it); viewModel.cargar(); mostrandoDesde = false },
            onCerrar = { mostrandoDesde = false },
        )
    }
    // Works like the start-date dialog, but for the end bound through cambiarHasta.
    if (mostrandoHasta) {
        SelectorFecha(
            inicial = viewModel.hasta,
            onConfirmar = { viewModel.cambiarHasta(it); viewModel.cargar(); mostrandoHasta = false },
            onCerrar = { mostrandoHasta = false },
        )
    }
}

/** Etiqueta pequeña encima de cada control. */
@Composable
private fun Etiqueta(texto: String) {
    // Both the fontSize argument and the labelSmall style set a size, and Text gives precedence to
    // the explicit 10.sp.
    Text(
        texto, color = MaterialTheme.colorScheme.secondary, fontSize = 10.sp,
        style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(bottom = 2.dp),
    )
}

/** Campo de fecha compacto (~34 dp) que abre el selector al tocar. */
@Composable
@Suppress("SameParameterValue")
private fun CampoToque(etiqueta: String, valor: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The field only displays text. Taps are handled by the clickable Surface, which fills the
    // whole fixed-height box and opens the picker chosen by the caller.
    Column(modifier) {
        Etiqueta(etiqueta)
        Surface(
            onClick = onClick, modifier = Modifier.fillMaxWidth().height(34.dp),
            shape = RoundedCornerShape(6.dp),
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.5f)),
        ) {
            Box(Modifier.padding(horizontal = 8.dp), contentAlignment = Alignment.CenterStart) {
                Text(valor, fontSize = 12.sp)
            }
        }
    }
}

/** Campo de texto compacto (~34 dp) con la pista in-campo cuando está vacío. */
@Composable
private fun CampoTexto(valor: String, onCambiar: (String) -> Unit, pista: String) {
    // The border is drawn on the outer Box, not by the text field. This keeps the field at the
    // compact 34 dp height instead of the larger default of an outlined text field.
    Box(
        Modifier.fillMaxWidth().height(34.dp)
            .border(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.5f), RoundedCornerShape(6.dp)),
        contentAlignment = Alignment.CenterStart,
    ) {
        // decorationBox must call the inner field lambda so that the editable text is drawn. The
        // hint is layered underneath it in the same Box.
        BasicTextField(
            value = valor, onValueChange = onCambiar, singleLine = true,
            textStyle = TextStyle(color = MaterialTheme.colorScheme.onSurface, fontSize = 12.sp),
            cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
            modifier = Modifier.fillMaxWidth(),
            decorationBox = { campo ->
                Box(Modifier.padding(horizontal = 8.dp)) {
                    // The check uses the value passed in, so the hint disappears as soon as the
                    // view model holds any text, including a single space.
                    if (valor.isEmpty()) {
                        Text(pista, color = MaterialTheme.colorScheme.secondary, fontSize = 12.sp, maxLines = 1)
                    }
                    campo()
                }
            },
        )
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SelectorFecha(inicial: LocalDate, onConfirmar: (LocalDate) -> Unit, onCerrar: () -> Unit) {
    // The Material 3 DatePicker works in UTC epoch milliseconds, so the LocalDate is turned into
    // UTC midnight to stop the preselected day from shifting with the device time zone. The state
    // is remembered, so only the first inicial counts while the dialog stays open.
    val estado = rememberDatePickerState(
        initialSelectedDateMillis = inicial.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(),
    )
    // Dismissing by tapping outside and pressing cancel both call onCerrar, so neither changes a
    // date. Only the confirm button builds a result.
    DatePickerDialog(
        onDismissRequest = onCerrar,
        confirmButton = {
            TextButton(onClick = SelectorFechaConfirmar(estado, onConfirmar, onCerrar)) { Text(stringResource(R.string.accion_confirmar)) }
        },
        dismissButton = { TextButton(onClick = onCerrar, content = cancelarTextButtonText) },
    ) { DatePicker(state = estado) }
}

/** Precio promedio de venta = importe ÷ cantidad. */
internal fun precioPromedio(a: ArticuloVendido): Double = if (a.cantidad != 0.0) a.totalVendido / a.cantidad else 0.0

/**
 * Rows are drawn with forEachIndexed inside the parent's scrolling Column, so every article is
 * composed at once instead of lazily. elegido holds the tapped row, and the detail dialog is shown
 * while it is non-null.
 */
@Composable
private fun Tabla(articulos: List<ArticuloVendido>, onEditarArticulo: (Int) -> Unit) {
    var elegido by remember { mutableStateOf<ArticuloVendido?>(null) }
    Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp)) {
        // The header weights 1.5, 0.5, 1, 0.9 and 1 must match the cell weights in FilaArticulo.
        // Otherwise the columns drift out of line with their headers.
        Encabezado(stringResource(R.string.venta_art_col_articulo), Modifier.weight(1.5f))
        Encabezado(stringResource(R.string.venta_art_col_cantidad), Modifier.weight(0.5f), TextAlign.End)
        Encabezado(stringResource(R.string.venta_art_col_vendido), Modifier.weight(1f), TextAlign.End)
        Encabezado(stringResource(R.string.venta_art_col_precio), Modifier.weight(0.9f), TextAlign.End)
        Encabezado(stringResource(R.string.venta_art_col_ganancia), Modifier.weight(1f), TextAlign.End)
    }
    HorizontalDivider(thickness = 1.dp, color = MaterialTheme.colorScheme.primary.copy(alpha = 0.4f))
    // Even indexes are tinted. Rows 0, 2 and 4 get the surfaceVariant background, and rows 1, 3
    // and 5 are transparent.
    articulos.forEachIndexed { index, a ->
        FilaArticulo(a, esPar = index % 2 == 0, onClick = { elegido = a })
        HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.12f))
    }
    // The selection is cleared before the caller's callback runs, so the dialog is already closed
    // when navigation happens.
    elegido?.let { art ->
        DetalleArticulo(art, onCerrar = { elegido = null }, onEditar = { idx ->
            elegido = null
            onEditarArticulo(idx)
        })
    }
}

@Composable
private fun Encabezado(texto: String, modifier: Modifier, alinear: TextAlign = TextAlign.Start) {
    Text(
        texto, modifier = modifier, color = MaterialTheme.colorScheme.primary,
        fontWeight = FontWeight.Bold, fontSize = 11.sp,
        maxLines = 1, textAlign = alinear,
    )
}

/**
 * Profit is shown only when costoConocido is true. Without a cost, both the red highlight and the
 * number are suppressed, so an unknown cost never looks like a zero or a loss.
 */
@Composable
private fun FilaArticulo(a: ArticuloVendido, esPar: Boolean, onClick: () -> Unit) {
    val fondo = if (esPar) MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.25f) else Color.Transparent
    val sub = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f)
    // Ganancia negativa = se vende con pérdida → resaltada en rojo de danger.
    val gananciaNegativa = a.costoConocido && a.ganancia < 0
    Row(
        Modifier.fillMaxWidth().background(fondo).clickable(onClick = onClick).padding(horizontal = 8.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The name gets the fixed 1.5 weight and wraps to at most two lines, then ends with an
        // ellipsis, so a long name cannot push the numeric columns off the row.
        Text(
            a.nombre, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
            modifier = Modifier.weight(1.5f).padding(end = 4.dp),
            maxLines = 2, overflow = TextOverflow.Ellipsis,
            // Naranja = artículo sin id en el catálogo.
            color = if (a.articuloId == null) fiushNaranja else Color.Unspecified,
        )
        Text(formatoNumero(a.cantidad), fontSize = 12.sp, fontWeight = FontWeight.Bold,
            textAlign = TextAlign.End, modifier = Modifier.weight(0.5f))
        Text(
            formatoMoneda(a.totalVendido), fontSize = 12.sp,
            fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary,
            textAlign = TextAlign.End, maxLines = 1, modifier = Modifier.weight(1f),
        )
        // The average price is total divided by quantity. For example, 10000 over 4 gives 2500,
        // and a quantity of 0 yields 0 instead of dividing by zero.
        Text(formatoMoneda(precioPromedio(a)), fontSize = 12.sp, textAlign = TextAlign.End,
            maxLines = 1, modifier = Modifier.weight(0.9f))
        // "—" cuando no hay costo registrado: ganancia indeterminada, no $0.
        val gananciaTxt = if (a.costoConocido) formatoMoneda(a.ganancia) else "—"
        // The color is chosen in order: unknown cost shows the dash in the muted color, a known
        // negative profit uses the danger color, and anything else uses normal text.
        Text(
            gananciaTxt, fontSize = 12.sp, fontWeight = FontWeight.Bold,
            textAlign = TextAlign.End, maxLines = 1, modifier = Modifier.weight(1f),
            color = when {
                !a.costoConocido -> sub
                gananciaNegativa -> fiushDanger
                else -> MaterialTheme.colorScheme.onSurface
            },
        )
    }
}

/**
 * Detalle de un artículo vendido: nombre, botón ⋯ para cerrar, edición opcional y desglose de importes.
 */
@Composable
private fun DetalleArticulo(
    vendido: ArticuloVendido,
    onEditar: (Int) -> Unit,
    onCerrar: () -> Unit,
) {
    // Tapping outside the dialog or pressing back calls onCerrar. The caller clears its selection
    // there, which removes this dialog from composition.
    Dialog(onDismissRequest = onCerrar) {
        Surface {
            Column(Modifier.padding(horizontal = 8.dp, vertical = 10.dp)) {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        vendido.nombre,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        // ⋯ siempre visible: si el nombre es largo se corta con "…"
                        modifier = Modifier.weight(1f),
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The MoreVert button is what closes the dialog, using the same onCerrar as
                    // dismissal.
                    IconButton(
                        onClick = onCerrar,
                        modifier = Modifier.size(32.dp),
                    ) {
                        Icon(
                            imageVector = Icons.Default.MoreVert,
                            contentDescription = "Cerrar detalle",
                            modifier = Modifier.size(20.dp),
                        )
                    }
                }

                // Aviso cuando la línea no tiene id de artículo.
                if (vendido.articuloId == null) {
                    // The orange badge goes with the orange name in the table row. Both are driven
                    // only by a null articuloId.
                    Surface(
                        shape = RoundedCornerShape(4.dp),
                        color = fiushNaranja.copy(alpha = 0.2f),
                        modifier = Modifier.padding(top = 4.dp),
                    ) {
                        Text(
                            "✓ Eliminado del catálogo",
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold,
                            color = fiushNaranja,
                            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                        )
                    }
                }

                // Editar artículo: solo si el id es numérico y el rol puede actualizar.
                val idEditable = vendido.articuloId?.toIntOrNull()
                // toIntOrNull returns null for an id that is not numeric or does not fit in an
                // Int. In that case no edit button appears, whatever the permission. The
                // permission is checked with Permisos.puede under the key articulos_actualizar.
                if (idEditable != null && Permisos.puede("articulos_actualizar")) {
                    OutlinedButton(
                        onClick = { onEditar(idEditable) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 6.dp),
                    ) {
                        Text("✏ Editar artículo", fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    }
                }

                // Each DatoDetalle call passes the label, the value, a color, a bold flag and a
                // stripe flag. The stripe flag is set by hand for each row rather than taken from
                // its position.
                Column(modifier = Modifier.padding(top = 8.dp)) {
                    // This uses the same rule as the table row: only a known cost with a negative
                    // profit turns profit and margin red.
                    val ganaRojo = vendido.costoConocido && vendido.ganancia < 0
                    // A present id is shown with a leading "#", and a missing one with "—".
                    DatoDetalle(stringResource(R.string.venta_art_det_id), vendido.articuloId?.let { "#$it" } ?: "—", Color.Unspecified, false, true)
                    DatoDetalle(stringResource(R.string.venta_art_det_registros), formatoNumero(vendido.registros), Color.Unspecified, false, false)
                    DatoDetalle(stringResource(R.string.venta_art_total_cantidad), formatoNumero(vendido.cantidad), Color.Unspecified, false, true)
                    DatoDetalle(stringResource(R.string.venta_art_det_precio), formatoMoneda(precioPromedio(vendido)), Color.Unspecified, false, false)
                    // The help text explains the average price row directly above it and has no
                    // stripe of its own.
                    Text(
                        stringResource(R.string.venta_art_det_precio_ayuda),
                        fontSize = 10.sp,
                        color = MaterialTheme.colorScheme.secondary,
                        modifier = Modifier.padding(top = 2.dp, bottom = 2.dp),
                    )
                    DatoDetalle(stringResource(R.string.venta_art_det_neto), formatoMoneda(vendido.subtotalSinIva), Color.Unspecified, false, true)
                    DatoDetalle(stringResource(R.string.venta_art_det_iva), formatoMoneda(vendido.valorIva), Color.Unspecified, false, false)
                    DatoDetalle(stringResource(R.string.venta_art_col_vendido), formatoMoneda(vendido.totalVendido), MaterialTheme.colorScheme.primary, true, true)
                    // Cost, profit and margin all fall back to "—" when costoConocido is false, so
                    // no derived value from an unknown cost is shown.
                    DatoDetalle(stringResource(R.string.venta_art_total_costo), if (vendido.costoConocido) formatoMoneda(vendido.costoTotal) else "—", Color.Unspecified, false, true)
                    DatoDetalle(stringResource(R.string.venta_art_col_ganancia), if (vendido.costoConocido) formatoMoneda(vendido.ganancia) else "—", if (ganaRojo) fiushDanger else Color.Unspecified, true, false)
                    // The margin goes through formatoNumero and gets a percent sign, so 25.5 shows
                    // as "25,5%".
                    DatoDetalle(stringResource(R.string.venta_art_total_margen), if (vendido.costoConocido) "${formatoNumero(vendido.margenPct)}%" else "—", if (ganaRojo) fiushDanger else Color.Unspecified, false, true)

                    // Nota tenue si el artículo no tiene costo en catálogo.
                    if (!vendido.costoConocido) {
                        // This note is the only place in the dialog that says why the dashes above
                        // appear.
                        Text(
                            stringResource(R.string.venta_art_ayuda_sin_catalogo),
                            fontSize = 10.sp,
                            color = MaterialTheme.colorScheme.secondary,
                            modifier = Modifier.padding(top = 4.dp),
                        )
                    }
                }
                // The spacer adds bottom room after the last divider inside the dialog surface.
                Spacer(Modifier.height(6.dp))
            }
        }
    }
}

/** Fila etiqueta : valor con fondo alterno. */
@Composable
private fun DatoDetalle(etiqueta: String, valor: String, color: Color = Color.Unspecified, negrita: Boolean = false, esPar: Boolean = true) {
    // The stripe color matches the table's even rows, so the detail rows share the table's striped
    // look.
    val fondo = if (esPar) {
        MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.25f)
    } else {
        Color.Transparent
    }
    Row(
        Modifier.fillMaxWidth()
            .background(fondo)
            .padding(horizontal = 6.dp, vertical = 4.dp),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        // The label takes the remaining width through its weight and wraps, while the value keeps
        // its natural width on the right. A long label therefore never hides the number.
        Text(
            etiqueta, fontSize = 13.sp, color = MaterialTheme.colorScheme.secondary,
            modifier = Modifier.weight(1f).padding(end = 8.dp),
        )
        // Bold is used for the highlighted totals. Every other value uses SemiBold, so the values
        // always stand out from the labels.
        Text(
            valor, fontSize = 13.sp, fontWeight = if (negrita) FontWeight.Bold else FontWeight.SemiBold,
            color = color, textAlign = TextAlign.End,
        )
    }
    // Every row ends with its own thin divider, so rows stay visually separated even when two
    // consecutive rows share a stripe.
    HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.12f))
}

/**
 * A null total shows "0" in the item-count string and "—" for the amount. The count is passed as a
 * format argument to the string resource.
 */
@Composable
private fun Pie(t: TotalesArticulos?) {
    Surface(Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)) {
        Column {
            HorizontalDivider(thickness = 1.dp, color = MaterialTheme.colorScheme.outline.copy(alpha = 0.3f))
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(stringResource(R.string.venta_art_total_items, t?.articulos ?: 0), fontWeight = FontWeight.Bold, fontSize = 15.sp)
                Text(
                    text = t?.let { formatoMoneda(it.totalVendido) } ?: "—",
                    fontWeight = FontWeight.Bold, fontSize = 16.sp, color = MaterialTheme.colorScheme.primary,
                )
            }
        }
    }
}

/**
 * DateTimeFormatter is immutable, so one shared top-level instance serves every recomposition of
 * the date fields.
 */
private val FORMATO_FECHA = DateTimeFormatter.ofPattern("dd/MM/yyyy")
