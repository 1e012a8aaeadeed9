/*
 * Renders a screen listing stock movements of articles: a filter panel (from/to dates, reason,
 * search text), a scope note, an optional truncation warning, a table of movements and a totals
 * footer. Every value shown is read from MovimientosArticulosViewModel. Picking a date writes it
 * through cambiarDesde or cambiarHasta and then calls cargar at once, while the search button and
 * the reason menu get callbacks built from the view model. Tapping a table row keeps that row in
 * local state inside Tabla, which opens the Detalle dialog until it is dismissed. Error messages
 * from viewModel.errores are collected for as long as the screen is composed.
 */
package com.norrorix.app.feature.movimientos_articulos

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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.Button
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.platform.LocalContext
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
import com.norrorix.app.core.network.MovimientoArticulo
import com.norrorix.app.core.network.ResumenMovimientos
import com.norrorix.app.ui.theme.FiushNaranja
import com.norrorix.app.ui.theme.fiushNaranja
import java.text.NumberFormat
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale

// Holds the locale, colour, date format and reason table, plus helpers that format
// quantities and counts and look up the display text for a movement reason.
private val LOCALE_CO = Locale("es", "CO")
private val VERDE_ENTRADA = Color(0xFF22C55E)
/**
 * Two-digit day and month, then a four-digit year, separated by slashes; used for the filter
 * fields and for the detail dialog's date.
 */
private val FORMATO_FECHA = DateTimeFormatter.ofPattern("dd/MM/yyyy")

/**
 * Maps each movement reason key to its display string. It is searched in list order by
 * motivoTexto. A key that is not listed here is shown raw rather than translated.
 */
internal val MOTIVOS = listOf(
    "venta" to R.string.mov_art_motivo_venta,
    "anulacion" to R.string.mov_art_motivo_anulacion,
    "compra" to R.string.mov_art_motivo_compra,
    "compra_anulada" to R.string.mov_art_motivo_compra_anulada,
    "devolucion_compra" to R.string.mov_art_motivo_devolucion_compra,
)

/**
 * Composable only because stringResource must be read during composition; plain helpers cannot
 * call it.
 */
@Composable
private fun motivoTexto(clave: String): String {
    val pareja = MOTIVOS.find { it.first == clave }
    // An unknown key such as "ajuste" falls through and is returned unchanged, so new reasons
    // still show something readable.
    return if (pareja != null) stringResource(pareja.second) else clave
}

/**
 * Whole values print with no decimals, so 5.0 becomes "5". Other values go through BigDecimal
 * built from the Double's shortest string, so 2.50 becomes "2.5". toPlainString avoids exponent
 * notation, so 1.0E-5 becomes "0.00001".
 */
private fun formatoCantidad(n: Double): String =
    if (n == Math.rint(n)) n.toLong().toString()
    else java.math.BigDecimal(n.toString()).stripTrailingZeros().toPlainString()

/**
 * Groups thousands with the es-CO locale's integer format, so a count of 1234 gets that locale's
 * grouping separator.
 */
private fun formatoConteo(n: Int): String = NumberFormat.getIntegerInstance(LOCALE_CO).format(n)

    /**
     * The opt-in is needed for TopAppBar. The default viewModel() argument returns the instance
     * scoped to the current owner, so state survives recomposition.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    fun MovimientosArticulosScreen(
        onVolver: () -> Unit,
        viewModel: MovimientosArticulosViewModel = viewModel()
    ) {
        val ctx = LocalContext.current
        // Keyed on Unit, so collection starts once when the screen enters composition and is
        // cancelled when it leaves. The context captured here is the one from the first
        // composition.
        LaunchedEffect(Unit) { viewModel.errores.collect(MostrarMensaje(ctx)) }

        Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
            TopAppBar(
                title = { Text(stringResource(R.string.mov_art_titulo)) },
                navigationIcon = {
                    IconButton(onVolver) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) }
                }
            )

            // weight(1f) gives the scrolling middle all the leftover height, so the top bar and
            // the footer stay fixed while filters and rows scroll.
            Column(
                Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())
            ) {
                Filtros(viewModel)

                // Aviso de alcance.
                Text(
                    text = stringResource(R.string.mov_art_alcance),
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                    color = MaterialTheme.colorScheme.secondary,
                    fontSize = 11.sp
                )

                // The warning shows only after loading has finished and the view model reports
                // truncation. The limit value is inserted into the string resource.
                if (!viewModel.cargando && viewModel.truncado) {
                    Text(
                        text = stringResource(R.string.mov_art_truncado, viewModel.limite),
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 2.dp),
                        color = FiushNaranja,
                        fontSize = 11.sp
                    )
                }

                when {
                    // Loading is checked first so a stale list is not shown while a new load runs.
                    // The empty message comes next, and the table only when there are rows.
                    viewModel.cargando -> Mensaje(stringResource(R.string.mov_art_cargando))
                    viewModel.movimientos.isEmpty() -> Mensaje(stringResource(R.string.mov_art_vacio))
                    else -> Tabla(viewModel.movimientos)
                }
            }

            // Passing null while loading makes the footer show placeholders instead of totals from
            // the previous load.
            Pie(if (viewModel.cargando) null else viewModel.resumen)
        }
    }

    /**
     * Shared secondary-coloured notice used for the loading and empty states.
     */
    @Composable
    private fun Mensaje(texto: String) {
        Text(
            text = texto,
            modifier = Modifier.padding(16.dp),
            color = MaterialTheme.colorScheme.secondary
        )
    }

@Composable
private fun Filtros(vm: MovimientosArticulosViewModel) {
    // Dialog visibility flags are local UI state. They are lost if Filtros leaves composition,
    // which closes any open picker.
    var mostrandoDesde by remember { mutableStateOf(false) }
    var mostrandoHasta by remember { mutableStateOf(false) }
    // Kept as a MutableState object rather than a delegated var so the same holder can be passed
    // to FiltrosCerrarMotivo and FiltrosMenuMotivos.
    val motivoAbierto = remember { mutableStateOf(false) }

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
                // The two date fields share the row equally through weight(1f) each.
                CampoToque(
                    etiqueta = stringResource(R.string.mov_art_desde),
                    valor = vm.desde.format(FORMATO_FECHA),
                    onClick = { mostrandoDesde = true },
                    modifier = Modifier.weight(1f)
                )
                CampoToque(
                    etiqueta = stringResource(R.string.mov_art_hasta),
                    valor = vm.hasta.format(FORMATO_FECHA),
                    onClick = { mostrandoHasta = true },
                    modifier = Modifier.weight(1f)
                )
            }
            Spacer(Modifier.height(6.dp))
            Box(contentAlignment = Alignment.TopStart) {
                // An empty motivo means no reason filter and shows the "all" label. Otherwise the
                // key is shown through motivoTexto.
                CampoToque(
                    etiqueta = stringResource(R.string.mov_art_motivo),
                    valor = if (vm.motivo.isEmpty()) stringResource(R.string.mov_art_motivo_todos) else motivoTexto(vm.motivo),
                    onClick = { motivoAbierto.value = true },
                    modifier = Modifier.fillMaxWidth(),
                    desplegable = true
                )
                // The menu is anchored in the same Box as the reason field, so it drops from that
                // field. Its dismiss callback is built from the same state holder that opens it.
                DropdownMenu(expanded = motivoAbierto.value, onDismissRequest = FiltrosCerrarMotivo(motivoAbierto)) {
                    FiltrosMenuMotivos(vm, motivoAbierto)
                }
            }
            Spacer(Modifier.height(6.dp))
            Etiqueta(stringResource(R.string.mov_art_buscar))
            // The field is controlled: it shows vm.buscar and hands every edit to FiltrosBuscar.
            // Typing alone does not reload; that waits for the button below.
            CampoTexto(valor = vm.buscar, onCambiar = FiltrosBuscar(vm), pista = stringResource(R.string.mov_art_buscar_pista))
            Spacer(Modifier.height(8.dp))
            Button(
                onClick = FiltrosCargar(vm),
                modifier = Modifier.fillMaxWidth().height(36.dp),
                shape = RoundedCornerShape(6.dp),
                contentPadding = PaddingValues(vertical = 0.dp)
            ) { Text(stringResource(R.string.mov_art_buscar)) }
        }
    }

    // On confirm the order is: store the date, reload, then hide the dialog. A date change
    // therefore reloads at once, unlike the search text. Cancelling only hides the dialog.
    if (mostrandoDesde) SelectorFecha(vm.desde, onConfirmar = { vm.cambiarDesde(it); vm.cargar(); mostrandoDesde = false }, onCerrar = { mostrandoDesde = false })
    if (mostrandoHasta) SelectorFecha(vm.hasta, onConfirmar = { vm.cambiarHasta(it); vm.cargar(); mostrandoHasta = false }, onCerrar = { mostrandoHasta = false })
}

/** Modal con el detalle del movimiento. */
@Composable
private fun Detalle(
    articulo: MovimientoArticulo,
    onCerrar: () -> Unit,
) {
    // Only a strictly positive quantity counts as an inflow. Zero goes to the outflow side, where
    // negating it gives -0.0, which formatoCantidad prints as "0".
    val entra = articulo.cantidad > 0

    // Turning off the platform default width lets the Surface below take 92% of the screen width.
    Dialog(
        onDismissRequest = onCerrar,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(
            modifier = Modifier.fillMaxWidth(0.92f),
            shape = RoundedCornerShape(16.dp),
            tonalElevation = 6.dp,
        ) {
            Column(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // creadoEn is read as an ISO-style timestamp of the form yyyy-MM-ddTHH:mm:ss. The
                // first ten characters are parsed as the date; LocalDate.parse throws
                // DateTimeParseException if they are not a valid ISO date.
                DatoDetalle("Fecha", LocalDate.parse(articulo.creadoEn.take(10)).format(FORMATO_FECHA))
                // Skips the date and the separator and keeps HH:mm, so a time part of 14:30:00
                // shows "14:30".
                DatoDetalle("Hora", articulo.creadoEn.drop(11).take(5))
                DatoDetalle("Descripción", articulo.articuloNombre)
                DatoDetalle("Tipo", motivoTexto(articulo.motivo))
                DatoDetalle("Documento", documentoTexto(articulo))
                DatoDetalle("Movimiento", "#${articulo.id}")
                DatoDetalle(
                    etiqueta = "Cant. entrada",
                    valor = if (entra) existenciaTexto(articulo, articulo.cantidad) else "—",
                    color = if (entra) Color(0xFF16A34A) else Color(0xFF94A3B8),
                    negrita = true,
                )
                // The quantity is negated so an outflow appears unsigned, e.g. a cantidad of -3
                // shows 3.
                DatoDetalle(
                    etiqueta = "Cant. salida",
                    valor = if (!entra) existenciaTexto(articulo, -articulo.cantidad) else "—",
                    color = if (!entra) Color(0xFFDC2626) else Color(0xFF94A3B8),
                    negrita = true,
                )
                // Both balances are nullable; existenciaTexto turns a missing one into "—".
                DatoDetalle("Saldo anterior", existenciaTexto(articulo, articulo.existenciaAntes))
                DatoDetalle("Saldo final", existenciaTexto(articulo, articulo.existenciaDespues), negrita = true)
                DatoDetalle("Usuario", articulo.usuario)

                Row(
                    modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
                    horizontalArrangement = Arrangement.End,
                ) {
                    TextButton(onClick = onCerrar) { Text("Cerrar") }
                }
            }
        }
    }
}

/**
 * One label/value line of the detail dialog. The label takes the leftover width through weight and
 * wraps. The value keeps its natural width, right-aligned. negrita only chooses Bold over
 * SemiBold, so values are never normal weight.
 */
@Composable
private fun DatoDetalle(
    etiqueta: String,
    valor: String,
    color: Color = Color.Unspecified,
    negrita: Boolean = false,
) {
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(vertical = 5.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            text = etiqueta,
            modifier = Modifier.weight(1f).padding(end = 8.dp),
            color = MaterialTheme.colorScheme.secondary,
            fontSize = 13.sp,
        )
        Text(
            text = valor,
            color = color,
            fontSize = 13.sp,
            fontWeight = if (negrita) FontWeight.Bold else FontWeight.SemiBold,
            textAlign = TextAlign.End,
        )
    }
}

/**
 * Single-line text input with a thin rounded border and a hint. The height is fixed at 34.dp to
 * match CampoToque.
 */
@Composable
private fun CampoTexto(valor: String, onCambiar: (String) -> Unit, pista: String) =
    Box(
        Modifier.fillMaxWidth().height(34.dp)
            .border(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.5f), RoundedCornerShape(6.dp)),
        contentAlignment = Alignment.CenterStart
    ) {
        BasicTextField(
            valor, onCambiar, Modifier.fillMaxWidth(),
            textStyle = TextStyle(color = MaterialTheme.colorScheme.onSurface, fontSize = 12.sp),
            singleLine = true, cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
            decorationBox = { campo ->
                Box(Modifier.padding(horizontal = 8.dp)) {
                    // The hint is drawn under the editable text only while the value is empty.
                    // campo() must still be called so the cursor and the input are shown.
                    if (valor.isEmpty()) Text(pista, color = MaterialTheme.colorScheme.secondary, fontSize = 12.sp, maxLines = 1)
                    campo()
                }
            }
        )
    }

// -- Selector de fecha (calendario) ------------------------------------------------------

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SelectorFecha(inicial: LocalDate, onConfirmar: (LocalDate) -> Unit, onCerrar: () -> Unit) {
    // DatePicker state works in UTC epoch millis. Taking the start of the day at UTC keeps the
    // picker on the same calendar day whatever the device time zone.
    val state = rememberDatePickerState(
        initialSelectedDateMillis = inicial.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
    )
    DatePickerDialog(onDismissRequest = onCerrar, confirmButton = {
        val onAceptar = remember(state, onConfirmar, onCerrar) { SelectorFechaConfirmar(state, onConfirmar, onCerrar) }
        TextButton(onClick = onAceptar) { Text("Aceptar") }
    }, dismissButton = {
        TextButton(onClick = onCerrar) { Text("Cancelar") }
    }) {
        // The initial selection comes only from the state created above; changes in inicial after
        // first composition do not move it.
        DatePicker(state = state)
    }
}

// -- Utilidades de presentación ----------------------------------------------------------

/** Unidad del artículo precedida de un espacio, o vacío si no tiene unidad. */
private fun unidadDe(m: MovimientoArticulo) = if (m.unidad.isBlank()) "" else " ${m.unidad}"

/** Existencia formateada con su unidad, o "—" si no hay valor. */
private fun existenciaTexto(m: MovimientoArticulo, v: Double?) =
    v?.let { "${formatoCantidad(it)}${unidadDe(m)}" } ?: "—"

/**
 * Picks the first non-null document id in the order sale, purchase, purchase return. If a movement
 * carried several, the sale would win. With none, it shows "—".
 */
@Composable
private fun documentoTexto(articulo: MovimientoArticulo): String =
    when {
        articulo.ventaId != null ->
            stringResource(R.string.mov_art_doc_venta, articulo.ventaId)
        articulo.compraId != null ->
            stringResource(R.string.mov_art_doc_compra, articulo.compraId)
        articulo.devolucionCompraId != null ->
            stringResource(R.string.mov_art_doc_devolucion, articulo.devolucionCompraId)
        else -> "—"
    }

// ── Tabla ──────────────────────────────────────────────────────────────────

@Composable
private fun Tabla(movimientos: List<MovimientoArticulo>) {
    // The selection is local to Tabla, so it is cleared whenever the table leaves composition,
    // such as while loading or when the list becomes empty.
    var seleccionado by remember { mutableStateOf<MovimientoArticulo?>(null) }

    // Encabezado de columnas
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // The weights 1.6, 0.9 and 1.1, and the 10.dp start padding on the reason column, must
        // match those in Fila or the headers drift out of line with the cells.
        Encabezado(stringResource(R.string.mov_art_col_articulo), Modifier.weight(1.6f))
        Encabezado(
            stringResource(R.string.mov_art_col_existencia),
            Modifier.weight(0.9f),
            TextAlign.End
        )
        Encabezado(
            stringResource(R.string.mov_art_col_motivo),
            Modifier.weight(1.1f).padding(start = 10.dp)
        )
    }
    HorizontalDivider(thickness = 1.dp, color = MaterialTheme.colorScheme.primary.copy(alpha = 0.4f))

    // Filas
    movimientos.forEachIndexed { idx, art ->
        val zebra = idx % 2 == 0
        // zebra is true for even indices (0, 2, 4...), so the first row is tinted and tinting then
        // alternates.
        Fila(art, zebra) { seleccionado = art }
        HorizontalDivider(
            color = MaterialTheme.colorScheme.outline.copy(alpha = 0.12f)
        )
    }

    // Shows the dialog for the tapped row; its close callback clears the selection, which removes
    // the dialog.
    seleccionado?.let { art ->
        Detalle(art) { seleccionado = null }
    }
}

/**
 * Bold, primary-coloured, one-line column header; alinear lets numeric columns right-align.
 */
@Composable
private fun Encabezado(
    texto: String,
    modifier: Modifier = Modifier,
    alinear: TextAlign = TextAlign.Start
) = Text(
    texto,
    modifier,
    color = MaterialTheme.colorScheme.primary,
    fontSize = 11.sp,
    fontWeight = FontWeight.Bold,
    textAlign = alinear,
    maxLines = 1
)

/**
 * Small orange tag shown under a row whose article name is blank.
 */
@Composable
private fun EtiquetaSinCatalogo() {
    Surface(
        modifier = Modifier.padding(top = 2.dp),
        shape    = RoundedCornerShape(4.dp),
        color    = fiushNaranja.copy(alpha = 0.2f)
    ) {
        Text(
            stringResource(R.string.mov_art_no_catalog_tag),
            modifier   = Modifier.padding(horizontal = 6.dp, vertical = 1.dp),
            fontSize   = 9.sp,
            color      = fiushNaranja,
            fontWeight = FontWeight.SemiBold
        )
    }
}

// Chip con el texto del motivo del movimiento, sobre un fondo tenue del color primario.
@Composable
fun ChipMotivo(motivo: String) {
    // The text goes through motivoTexto, so unknown keys appear raw; it is capped at one line with
    // an ellipsis.
    Surface(
        shape = RoundedCornerShape(10.dp),
        color = MaterialTheme.colorScheme.primary.copy(alpha = 0.12f),
    ) {
        Text(
            text = motivoTexto(motivo),
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
            color = MaterialTheme.colorScheme.primary,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

@Composable
private fun Fila(articulo: MovimientoArticulo, esPar: Boolean, onClick: () -> Unit) {
    // Tint for even rows, transparent otherwise, so it matches the zebra flag passed by Tabla.
    val fondo = if (esPar) {
        MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.25f)
    } else {
        Color.Transparent
    }

    // background and clickable come before padding, so the tint and the touch target cover the
    // whole padded row, not just its content.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(fondo)
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 9.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Nombre del artículo (hasta dos líneas); si falta, se muestra la etiqueta
        // de sin catálogo debajo.
        Column(
            modifier = Modifier
                .weight(1.6f)
                .padding(end = 4.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // A blank name shows "—" and the no-catalog tag below it.
            Text(
                text = articulo.articuloNombre.ifBlank { "—" },
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
            // Uses the same isBlank check as the text above, so the tag appears exactly when the
            // dash does.
            if (articulo.articuloNombre.isBlank()) EtiquetaSinCatalogo()
        }
        // Existencia después del movimiento
        Text(
            text = existenciaTexto(articulo, articulo.existenciaDespues),
            modifier = Modifier.weight(0.9f),
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.End,
            maxLines = 1,
        )
        // Motivo — última columna
        Box(
            modifier = Modifier
                .weight(1.1f)
                .padding(start = 10.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // The chip sits top-start inside its weighted Box, so it keeps its natural width
            // instead of stretching.
            ChipMotivo(articulo.motivo)
        }
    }
}

// Totals footer of the movements screen; shows "—" for each count while no summary is available.
@Composable
private fun Pie(movimientos: ResumenMovimientos?) {
    // The half-transparent surface and the top divider separate the fixed footer from the
    // scrolling table.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f),
    ) {
        Column {
            HorizontalDivider(
                thickness = 1.dp,
                color = MaterialTheme.colorScheme.outline.copy(alpha = 0.3f),
            )
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Unlike the other cells, the total falls back to 0 rather than "—" when no
                // summary is present.
                Text(
                    text = stringResource(R.string.mov_art_total_movimientos, movimientos?.total ?: 0),
                    modifier = Modifier.weight(1.2f),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                )
                // The weights 1.2, 1.0, 0.7 and 0.7 share the row; each cell formats its count
                // with formatoConteo when a summary exists.
                DatoPie(stringResource(R.string.mov_art_total_articulos), movimientos?.let { formatoConteo(it.articulos) } ?: "—", Modifier.weight(1.0f))
                DatoPie(stringResource(R.string.mov_art_total_entradas), movimientos?.let { formatoConteo(it.entradas) } ?: "—", Modifier.weight(0.7f))
                DatoPie(stringResource(R.string.mov_art_total_salidas), movimientos?.let { formatoConteo(it.salidas) } ?: "—", Modifier.weight(0.7f))
            }
        }
    }
}

// A single label/value cell of the footer.
@Composable
private fun DatoPie(etiqueta: String, valor: String, modifier: Modifier) {
    // Stacks a small one-line label over a bold one-line value; long labels end with an ellipsis.
    Column(modifier = modifier) {
        Text(
            text = etiqueta,
            color = MaterialTheme.colorScheme.secondary,
            fontSize = 10.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        Text(
            text = valor,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
        )
    }
}

/**
 * Small secondary label placed over a field. The explicit fontSize overrides the size from
 * labelSmall, since direct parameters take precedence over the style.
 */
@Composable
private fun Etiqueta(texto: String) {
    Text(
        texto,
        modifier = Modifier.padding(bottom = 2.dp),
        color = MaterialTheme.colorScheme.secondary,
        fontSize = 10.sp,
        style = MaterialTheme.typography.labelSmall,
    )
}

// Labelled, tappable field showing the current value; optionally with a drop-down arrow.
@Composable
private fun CampoToque(
    etiqueta: String,
    valor: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    desplegable: Boolean = false,
) {
    // The label sits above a bordered, clickable Surface. Using the onClick overload of Surface
    // makes the whole 34.dp box the touch target.
    Column(modifier) {
        Etiqueta(etiqueta)
        Surface(
            onClick = onClick,
            modifier = Modifier.fillMaxWidth().height(34.dp),
            shape = RoundedCornerShape(6.dp),
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.5f)),
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The value takes the remaining width and stays on one line, leaving room for the
                // optional arrow.
                Text(valor, modifier = Modifier.weight(1f), fontSize = 12.sp, maxLines = 1)
                if (desplegable) {
                    // The arrow is decorative, so it has no content description; it only hints
                    // that tapping opens a list.
                    Icon(Icons.Default.ArrowDropDown, contentDescription = null)
                }
            }
        }
    }
}
