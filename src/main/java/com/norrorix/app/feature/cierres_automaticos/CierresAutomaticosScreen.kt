/*
 * Renders the automatic-closure screen from a CierresAutomaticosViewModel: a date-range filter, a
 * striped table of closures, a totals footer, a detail dialog and a zoomable photo dialog. The
 * screen reads the view model's cargando, mensajeError, cierres, seleccionado, foto, falloFoto and
 * fotoAmpliada on each composition and writes back only through its methods and the fotoAmpliada
 * flag. Picking a date calls cambiarDesde or cambiarHasta and then cargar. Tapping a row calls
 * abrirDetalle, and the detail dialog is shown while seleccionado is non-null. Tapping the
 * evidence photo sets fotoAmpliada, which the top-level screen reads to stack the enlarged image
 * above the detail.
 */
package com.norrorix.app.feature.cierres_automaticos

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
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
import com.norrorix.app.core.network.CierreAutomatico
import com.norrorix.app.feature.cierres_automaticos.CierresAutomaticosPiezas.iconoCerrar
import com.norrorix.app.feature.cierres_automaticos.CierresAutomaticosPiezas.iconoVolver
import com.norrorix.app.feature.cierres_automaticos.CierresAutomaticosPiezas.textoCancelar
import com.norrorix.app.feature.cierres_automaticos.CierresAutomaticosPiezas.textoConfirmar
import com.norrorix.app.feature.cierres_automaticos.CierresAutomaticosPiezas.tituloAppBar
import com.norrorix.app.ui.theme.FiushDanger
import com.norrorix.app.ui.theme.FiushMesaLibre
import com.norrorix.app.ui.theme.FiushNaranja
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * Four-digit year, used on the From/To filter fields that show a LocalDate.
 */
private val FORMATO_FECHA_CORTA: DateTimeFormatter = DateTimeFormatter.ofPattern("dd/MM/yyyy")
/**
 * Two-digit year keeps the closing date short enough to fit beside the time in the table's 100 dp
 * column.
 */
private val FORMATO_DIA: DateTimeFormatter = DateTimeFormatter.ofPattern("dd/MM/yy")
/**
 * Needs hour and minute fields, so whatever leerFecha returns must carry a time of day.
 */
private val FORMATO_HORA: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")
/**
 * Full date and time, used only in the detail's closing row.
 */
private val FORMATO_COMPLETO: DateTimeFormatter = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")

/** Monto formateado vía [Moneda.formatear]. */
private fun formatoMoneda(valor: Double): String = Moneda.formatear(valor)

/** Duración en minutos como texto, o "—" si es null. */
@Composable
private fun textoDuracion(minutos: Long?): String = when {
    // A missing duration is shown as a dash rather than zero.
    minutos == null -> "—"
    // Any value below 60, zero included, uses the minutes string. Otherwise the value splits into
    // hours and remaining minutes: 135 gives 2 and 15, and 60 gives 1 and 0.
    minutos < 60 -> stringResource(R.string.cie_minutos, minutos)
    else -> stringResource(R.string.cie_horas_minutos, minutos / 60, minutos % 60)
}

/**
 * Cierres automáticos: filtro por rango de fechas, tabla (Cierre · Cliente · Total)
 * que abre el detalle y pie con el total de pedidos y el valor total.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CierresAutomaticosScreen(
    onVolver: () -> Unit,
    viewModel: CierresAutomaticosViewModel = viewModel(),
) {
    // Stacks the app bar, a scrolling body and the totals footer vertically.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
    ) {
        TopAppBar(
            title = { tituloAppBar() },
            navigationIcon = { IconButton(onClick = onVolver) { iconoVolver() } },
        )

        // Weight 1 gives the body all height left after the app bar and footer, so only the body
        // scrolls and the footer stays pinned at the bottom.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
        ) {
            // The filter sits inside the scrolling body, so it scrolls away with the list.
            FiltroFechas(viewModel)

            // Branch order sets priority: loading wins over an error, an error wins over an empty
            // list, and the table shows only when none apply.
            when {
                viewModel.cargando -> Box(
                    modifier = Modifier.fillMaxWidth().padding(32.dp),
                    contentAlignment = Alignment.Center,
                ) { CircularProgressIndicator() }

                viewModel.mensajeError != null -> Text(
                    text = viewModel.mensajeError.orEmpty(),
                    color = FiushDanger,
                    modifier = Modifier.padding(16.dp),
                )

                viewModel.cierres.isEmpty() -> Text(
                    text = stringResource(R.string.cie_vacio),
                    color = MaterialTheme.colorScheme.secondary,
                    fontSize = 13.sp,
                    modifier = Modifier.padding(16.dp),
                )

                else -> Tabla(viewModel.cierres, viewModel::abrirDetalle)
            }
        }

        // The footer is hidden while loading or on error, but shown for an empty list, where it
        // reports a count of 0 and a formatted zero total.
        if (!viewModel.cargando && viewModel.mensajeError == null) {
            Pie(viewModel.cierres)
        }
    }

    // Composed outside the column so the dialog overlays the whole screen. It stays visible for as
    // long as seleccionado is non-null.
    viewModel.seleccionado?.let { cierre ->
        Detalle(cierre = cierre, viewModel = viewModel)
    }

    // Both the flag and a loaded bitmap are needed. With the flag set but foto null, nothing is
    // shown. Composed after Detalle, so the enlarged image stacks above the detail dialog.
    if (viewModel.fotoAmpliada) {
        viewModel.foto?.let { bmp ->
            ImagenAmpliada(bitmap = bmp, onCerrar = { viewModel.fotoAmpliada = false })
        }
    }
}

// ─── Filtro por rango de fechas ─────────────────────────────────────────────

@Composable
private fun FiltroFechas(viewModel: CierresAutomaticosViewModel) {
    // Local remembered flags, one per bound, each controlling whether its picker dialog is open.
    var abrirDesde by remember { mutableStateOf(false) }
    var abrirHasta by remember { mutableStateOf(false) }

    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.25f),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 10.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Equal weights split the row width evenly between the two fields, with 8 dp between
            // them.
            CampoFecha(
                etiqueta = stringResource(R.string.cie_desde),
                fecha = viewModel.desde,
                onClick = { abrirDesde = true },
                modifier = Modifier.weight(1f),
            )
            CampoFecha(
                etiqueta = stringResource(R.string.cie_hasta),
                fecha = viewModel.hasta,
                onClick = { abrirHasta = true },
                modifier = Modifier.weight(1f),
            )
        }
    }

    // Confirming sets the bound before cargar is called and then closes the picker. Cancelling
    // only closes it, with no reload. Nothing here checks that desde stays on or before hasta.
    if (abrirDesde) {
        SelectorFecha(
            fecha = viewModel.desde,
            onElegir = { elegida ->
                viewModel.cambiarDesde(elegida)
                viewModel.cargar()
                abrirDesde = false
            },
            onCerrar = { abrirDesde = false },
        )
    }
    if (abrirHasta) {
        SelectorFecha(
            fecha = viewModel.hasta,
            onElegir = { elegida ->
                viewModel.cambiarHasta(elegida)
                viewModel.cargar()
                abrirHasta = false
            },
            onCerrar = { abrirHasta = false },
        )
    }
}

/**
 * Labelled, bordered box showing a date in dd/MM/yyyy; tapping anywhere in it calls onClick. The
 * border and the Surface shape use the same 6 dp corners, so the outline follows the clip.
 */
@OptIn(ExperimentalMaterial3Api::class)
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
        Surface(
            onClick = onClick,
            modifier = Modifier
                .fillMaxWidth()
                .height(34.dp)
                .border(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.5f), RoundedCornerShape(6.dp)),
            shape = RoundedCornerShape(6.dp),
            color = Color.Transparent,
        ) {
            Box(
                modifier = Modifier.padding(horizontal = 8.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                // The field only displays the date. Changes go through the picker opened by
                // onClick.
                Text(fecha.format(FORMATO_FECHA_CORTA), fontSize = 12.sp)
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SelectorFecha(
    fecha: LocalDate,
    onElegir: (LocalDate) -> Unit,
    onCerrar: () -> Unit,
) {
    // The picker works in UTC day-start milliseconds, so the date is converted at UTC midnight,
    // and the result is read back in UTC too. A day start is a multiple of 86,400,000 ms; reading
    // it in a zone such as UTC−5 would land on the previous day.
    val estado = rememberDatePickerState(
        initialSelectedDateMillis = fecha.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(),
    )
    // Dismissing or cancelling calls onCerrar. Confirming with no selected date also falls back to
    // onCerrar, so onElegir only ever receives a real date.
    DatePickerDialog(
        onDismissRequest = onCerrar,
        confirmButton = {
            TextButton(onClick = {
                estado.selectedDateMillis?.let { millis ->
                    onElegir(Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC).toLocalDate())
                } ?: onCerrar()
            }) { textoConfirmar() }
        },
        dismissButton = {
            TextButton(onClick = onCerrar) { textoCancelar() }
        },
    ) {
        DatePicker(state = estado)
    }
}

// ─── Tabla principal ────────────────────────────────────────────────────────

@Composable
private fun Tabla(
    cierres: List<CierreAutomatico>,
    onElegir: (CierreAutomatico) -> Unit,
) {
    // Header widths of 100 dp, weight 1 and 92 dp match the row cells below, so the columns line
    // up.
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp),
    ) {
        Encabezado(stringResource(R.string.cie_col_cierre), Modifier.width(100.dp))
        Encabezado(stringResource(R.string.cie_cliente), Modifier.weight(1f))
        Encabezado(stringResource(R.string.cie_col_total), Modifier.width(92.dp), TextAlign.End)
    }
    HorizontalDivider(thickness = 1.dp, color = MaterialTheme.colorScheme.primary.copy(alpha = 0.4f))

    // Each closure becomes one clickable row whose tap passes that closure to onElegir.
    cierres.forEachIndexed { idx, cierre ->
        val cerradaEn = leerFecha(cierre.cerradaEn)
        // Even indices 0, 2, 4 get the tint and odd ones stay transparent, which gives the zebra
        // striping.
        val fondo = if (idx % 2 == 0) {
            MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.25f)
        } else {
            Color.Transparent
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(fondo)
                .clickable { onElegir(cierre) }
                .padding(horizontal = 8.dp, vertical = 7.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Date and time sit side by side inside the fixed 100 dp cell, each limited to one
            // line.
            Row(
                modifier = Modifier.width(100.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // An unreadable or missing closing time shows a dash, and the time text below is
                // then omitted entirely.
                Text(cerradaEn?.format(FORMATO_DIA) ?: "—", fontSize = 12.sp, maxLines = 1)
                cerradaEn?.let {
                    Text(
                        " ${it.format(FORMATO_HORA)}",
                        fontSize = 11.sp,
                        color = MaterialTheme.colorScheme.secondary,
                        maxLines = 1,
                    )
                }
            }
            // Only the name column flexes. Long names are cut to one line with an ellipsis so the
            // total column keeps its width.
            Text(
                text = cierre.clienteNombre ?: "—",
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f).padding(end = 6.dp),
            )
            // Zero or negative totals show a dash instead of a formatted amount.
            Text(
                text = if (cierre.totalPedido > 0) formatoMoneda(cierre.totalPedido) else "—",
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                color = FiushNaranja,
                textAlign = TextAlign.End,
                maxLines = 1,
                modifier = Modifier.width(92.dp),
            )
        }
        HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.12f))
    }
}

/**
 * Shared bold, primary-colored, single-line style for the table's column titles. Callers pass the
 * width and the alignment.
 */
@Composable
private fun Encabezado(
    texto: String,
    modifier: Modifier = Modifier,
    alinear: TextAlign = TextAlign.Start,
) {
    Text(
        text = texto,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        color = MaterialTheme.colorScheme.primary,
        textAlign = alinear,
        maxLines = 1,
        modifier = modifier,
    )
}

// ─── Pie: totales ───────────────────────────────────────────────────────────

@Composable
private fun Pie(cierres: List<CierreAutomatico>) {
    // Sums every entry, including those whose row shows a dash for a non-positive total. An empty
    // list sums to 0.0.
    val total = cierres.sumOf { it.totalPedido }
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f),
    ) {
        Column {
            HorizontalDivider(thickness = 1.dp, color = MaterialTheme.colorScheme.outline.copy(alpha = 0.3f))
            Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp)) {
                // The order count is simply the list size, so it matches the number of table rows.
                FilaPie(stringResource(R.string.cie_total_pedidos), cierres.size.toString())
                FilaPie(stringResource(R.string.cie_total_valor), formatoMoneda(total))
            }
        }
    }
}

/**
 * One label/value line with the label at the left edge and the value pushed to the right edge.
 */
@Composable
private fun FilaPie(etiqueta: String, valor: String) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 3.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Text(etiqueta, fontSize = 15.sp, color = MaterialTheme.colorScheme.onSurface)
        Text(valor, fontSize = 16.sp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
    }
}

// ─── Modal de detalle ───────────────────────────────────────────────────────

@Composable
private fun Detalle(cierre: CierreAutomatico, viewModel: CierresAutomaticosViewModel) {
    // Computed once and passed down, so the yes/no row and the evidence pill always agree.
    val tieneEvidencia = cierre.conEvidencia()

    // Dismissing outside or with back calls cerrarDetalle. Turning off the platform default width
    // lets the 0.98 width fraction apply to the whole window.
    Dialog(
        onDismissRequest = viewModel::cerrarDetalle,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(
            modifier = Modifier
                .fillMaxWidth(0.98f)
                .padding(vertical = 12.dp),
            shape = RoundedCornerShape(16.dp),
            color = MaterialTheme.colorScheme.background,
            tonalElevation = 6.dp,
        ) {
            DetalleContenido(cierre, viewModel, tieneEvidencia)
        }
    }
}

/** Columna superior del diálogo: encabezado + las tres secciones del detalle. */
@Composable
private fun DetalleContenido(
    automatico: CierreAutomatico,
    viewModel: CierresAutomaticosViewModel,
    conEvidencia: Boolean,
) {
    // Adds inner padding and holds the scrolling body of the detail.
    Column(
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 10.dp),
    ) {

        // Cuerpo desplazable: encabezado y secciones del detalle.
        Column(
            modifier = Modifier
                .weight(1f, fill = false)
                .verticalScroll(rememberScrollState()),
        ) {

            // === Encabezado: título del pedido y píldora de entrega automática ===
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight 1 lets the title and pill take the remaining width, so the close button
                // is never pushed off.
                Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = stringResource(R.string.cie_pedido_titulo, automatico.numero),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                    )
                    Pildora(
                        texto = stringResource(R.string.cie_entregado_automaticamente),
                        color = FiushNaranja,
                        modifier = Modifier.padding(start = 8.dp),
                    )
                }
                // Calls the same cerrarDetalle as dismissing the dialog.
                IconButton(onClick = viewModel::cerrarDetalle, modifier = Modifier.size(32.dp)) {
                    Icon(Icons.Filled.Close, contentDescription = null)
                }
            }

            // === Panel: Expediente ===
            Seccion(stringResource(R.string.cie_expediente))
            // Counter for row striping. Each Dato reads and then increments it, so stripes keep
            // alternating even when the optional plate row is skipped. With a plate, the total is
            // row 6 (tinted); without one, it is row 5 (transparent).
            var fila = 0

            Dato(
                stringResource(R.string.cie_col_cierre),
                leerFecha(automatico.cerradaEn)?.format(FORMATO_COMPLETO) ?: "—",
                par = fila++ % 2 == 0,
            )
            Dato(
                stringResource(R.string.cie_restaurante),
                viewModel.negocio.ifBlank { "—" },
                par = fila++ % 2 == 0,
            )
            Dato(
                stringResource(R.string.cie_cliente),
                automatico.clienteNombre ?: "—",
                par = fila++ % 2 == 0,
            )
            Dato(
                stringResource(R.string.cie_telefono),
                automatico.telefono ?: "—",
                par = fila++ % 2 == 0,
            )

            // El domiciliario, con su placa si la tiene.
            Dato(
                stringResource(R.string.cie_domiciliario),
                automatico.domiciliarioNombre ?: stringResource(R.string.cie_sin_asignar),
                par = fila++ % 2 == 0,
            )
            // The plate row appears only when a plate exists and takes the next stripe index.
            automatico.domiciliarioPlaca?.let {
                Dato(stringResource(R.string.cie_placa), it, par = fila++ % 2 == 0)
            }

            // Same rule as the table: a non-positive total shows a dash.
            Dato(
                stringResource(R.string.cie_col_total),
                if (automatico.totalPedido > 0) formatoMoneda(automatico.totalPedido) else "—",
                par = fila++ % 2 == 0,
            )
            // A blank payment method is shown as a dash.
            Dato(
                stringResource(R.string.cie_pago),
                automatico.pagoMetodo.ifBlank { "—" },
                par = fila++ % 2 == 0,
            )
            // textoDuracion turns null into a dash and splits 60 minutes or more into hours and
            // minutes.
            Dato(
                stringResource(R.string.cie_duracion),
                textoDuracion(automatico.duracionMin()),
                par = fila++ % 2 == 0,
            )
            // Yes or no taken from the same conEvidencia flag as the evidence pill below.
            Dato(
                stringResource(R.string.cie_evidencia),
                stringResource(if (conEvidencia) R.string.cie_si else R.string.cie_no),
                par = fila++ % 2 == 0,
            )

            // === Panel: Motivo de cierre ===
            Seccion(stringResource(R.string.cie_motivo_cierre))
            // Shows a fixed reason text. Nothing from the record is read here.
            Text(
                text = stringResource(R.string.cie_motivo_sin_confirmacion),
                modifier = Modifier.padding(horizontal = 6.dp, vertical = 4.dp),
                fontSize = 12.sp,
            )

            // === Panel: Evidencia ===
            Seccion(stringResource(R.string.cie_evidencia))
            // Green-toned libre color with evidence, danger color without it, with matching label
            // text.
            Pildora(
                texto = stringResource(
                    if (conEvidencia) R.string.cie_con_evidencia else R.string.cie_sin_evidencia
                ),
                color = if (conEvidencia) FiushMesaLibre else FiushDanger,
                modifier = Modifier.padding(horizontal = 6.dp, vertical = 4.dp),
            )

            // Copying to a local val allows the null check below to smart-cast it to non-null.
            val nota = automatico.evidenciaNota
            if (nota != null) {
                Text(
                    text = stringResource(R.string.cie_nota_domiciliario, nota),
                    modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                    fontSize = 12.sp,
                )
            }

            // Foto de evidencia: sin foto, fallo, cargando o la imagen.
            val foto = viewModel.foto
            // Branch order matters: no photo on record wins, then a load failure, then a spinner
            // while foto is still null, and only then the image.
            when {
                !automatico.tieneFoto -> Text(
                    text = stringResource(R.string.cie_sin_foto),
                    modifier = Modifier.padding(horizontal = 6.dp, vertical = 4.dp),
                    fontSize = 12.sp,
                    color = MaterialTheme.colorScheme.secondary,
                )

                // No se pudo obtener la foto.
                viewModel.falloFoto -> Text(
                    text = stringResource(R.string.cie_foto_fallo),
                    modifier = Modifier.padding(horizontal = 6.dp, vertical = 4.dp),
                    fontSize = 12.sp,
                    color = FiushDanger,
                )

                // La foto aún no está disponible.
                foto == null -> CircularProgressIndicator(
                    modifier = Modifier.padding(6.dp).size(22.dp),
                    strokeWidth = 2.dp,
                )

                else -> Image(
                    bitmap = foto,
                    contentDescription = stringResource(R.string.cie_foto_entrega),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 6.dp)
                        .heightIn(max = 260.dp)
                        .clickable(onClick = { viewModel.fotoAmpliada = true }),
                    contentScale = ContentScale.Fit,
                )
            }

            // Bottom space so the last element does not touch the dialog edge.
            Spacer(Modifier.height(6.dp))
        }
    }
}

/**
 * Full-width dialog showing the bitmap with pinch zoom and pan; dismissing or the close button
 * calls onCerrar. Zoom is multiplied by each gesture and clamped to 1–5, so 4 × 1.5 gives 5 and
 * pinching below 1 stays at 1. The state lives inside the dialog, so each opening starts at 1×
 * with no offset.
 */
@Composable
private fun ImagenAmpliada(bitmap: ImageBitmap, onCerrar: () -> Unit) {
    Dialog(
        onDismissRequest = onCerrar,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(
            modifier = Modifier.fillMaxWidth(0.96f),
            shape = RoundedCornerShape(12.dp),
        ) {
            // El botón cerrar va arriba y la imagen debajo, sin solapamiento.
            // Pinch-zoom y paneo con `transformable`.
            var escala by remember { mutableFloatStateOf(1f) }
            // Accumulated pan offset in pixels, read by the graphics layer below.
            var pan by remember { mutableStateOf(Offset.Zero) }
            Column(modifier = Modifier.fillMaxWidth().padding(12.dp)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                ) {
                    IconButton(onClick = onCerrar) { iconoCerrar() }
                }
                Image(
                    bitmap = bitmap,
                    contentDescription = stringResource(R.string.cie_detalle),
                    contentScale = ContentScale.Fit,
                    modifier = Modifier
                        .fillMaxWidth()
                        .graphicsLayer {
                            // Scale and translation are applied in the graphics layer, which
                            // leaves the layout size unchanged. The image can grow past its bounds
                            // without moving the close button.
                            scaleX = escala
                            scaleY = escala
                            translationX = pan.x
                            translationY = pan.y
                        }
                        .transformable(
                            state = rememberTransformableState { zoomCambio, panCambio, _ ->
                                escala = (escala * zoomCambio).coerceIn(1f, 5f)
                                // Each drag delta is added as-is, with no bound and no adjustment
                                // for the current zoom.
                                pan += panCambio
                            },
                        ),
                )
            }
        }
    }
}

// ─── Átomos compartidos ─────────────────────────────────────────────────────

@Composable
private fun Pildora(texto: String, color: Color, modifier: Modifier = Modifier) {
    // Tinted chip: the background is the given color at 18 % alpha and the text is the same color
    // at full strength, truncated to one line.
    Surface(modifier = modifier, shape = RoundedCornerShape(6.dp), color = color.copy(alpha = 0.18f)) {
        Text(
            text = texto,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            color = color,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
        )
    }
}

/**
 * Section title in primary color followed by a divider, used to open each detail panel.
 */
@Composable
private fun Seccion(titulo: String) {
    Text(
        text = titulo,
        fontSize = 13.sp,
        fontWeight = FontWeight.Bold,
        color = MaterialTheme.colorScheme.primary,
        modifier = Modifier.padding(top = 8.dp, bottom = 2.dp),
    )
    HorizontalDivider(thickness = 1.dp, color = MaterialTheme.colorScheme.primary.copy(alpha = 0.4f))
}

/**
 * One label/value row of the detail. par selects the tint, so callers control the striping.
 */
@Composable
private fun Dato(etiqueta: String, valor: String, par: Boolean) {
    val fondo = if (par) {
        MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.25f)
    } else {
        Color.Transparent
    }
    // The label is measured first with no weight, and the value takes the rest of the width. A
    // long label therefore narrows the value, which then wraps, since it has no line limit.
    Row(
        modifier = Modifier.fillMaxWidth().background(fondo).padding(horizontal = 6.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            text = etiqueta,
            fontSize = 12.sp,
            color = MaterialTheme.colorScheme.secondary,
            modifier = Modifier.padding(end = 8.dp),
        )
        Text(
            text = valor,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.End,
            modifier = Modifier.weight(1f),
        )
    }
    // A faint divider under every row separates the entries even when both rows are untinted.
    HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.12f))
}
