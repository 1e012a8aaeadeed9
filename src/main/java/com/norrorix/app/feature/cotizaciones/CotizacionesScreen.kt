/*
 * Builds the quotations screen on top of CotizacionesViewModel, which holds all of its state. The
 * screen reads the model's properties and calls back into it for loading, filtering, opening and
 * closing the detail, and refreshing on resume. The layout is a top bar, a filter bar, and a
 * scrolling area that shows a spinner, an error, an empty message or the table. Below that come a
 * fixed totals footer and two overlay dialogs, one for the detail and one that blocks input while
 * a PDF is being generated. The small styling composables at the end keep headers, pills, sections
 * and rows looking the same, and the internal ones can also be used elsewhere in the module.
 */
package com.norrorix.app.feature.cotizaciones

import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.viewmodel.compose.viewModel
import com.norrorix.app.R
import com.norrorix.app.core.moneda.Moneda
import com.norrorix.app.core.network.Cotizacion
import com.norrorix.app.core.pdf.CotizacionPdf
import com.norrorix.app.ui.theme.FiushAzulInfo
import com.norrorix.app.ui.theme.FiushDanger
import com.norrorix.app.ui.theme.FiushMesaLibre
import com.norrorix.app.ui.theme.FiushNaranja

/**
 * Pantalla «Cotizaciones»: filtros (cliente / estado / buscar), tabla de cotizaciones,
 * totales al pie y detalle en diálogo.
 */

@Composable
fun colorEstado(estado: String): Color = when (estado) {
    "aceptada" -> FiushMesaLibre
    "rechazada" -> FiushDanger
    "vencida" -> MaterialTheme.colorScheme.secondary
    else -> FiushAzulInfo
}

/**
 * Entry composable for the screen. onVolver handles back navigation, and onEditar opens the editor
 * for a quotation id. The model defaults to the view model scoped to the current
 * ViewModelStoreOwner, so recompositions reuse the same instance.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CotizacionesScreen(
    onVolver: () -> Unit,
    onEditar: (Int) -> Unit,
    model: CotizacionesViewModel = viewModel(),
) {
    // The context is captured here because Toast and the PDF sharing helper both need it inside
    // the coroutines started below.
    val context = LocalContext.current
    // One-shots: avisos y PDF generado.
    LaunchedEffect(Unit) { model.avisos.collect { Toast.makeText(context, it, Toast.LENGTH_SHORT).show() } }
    // Keyed on Unit, so each collector starts once when the screen enters composition, keeps
    // running through recompositions and is cancelled when the screen leaves. Each PDF emission is
    // destructured into the quotation and the business data and handed to CotizacionPdf.compartir.
    LaunchedEffect(Unit) { model.pdf.collect { (cotizacion, negocio) -> CotizacionPdf.compartir(context, cotizacion, negocio) } }
    // Recarga cada vez que la pantalla vuelve a primer plano (ON_RESUME).
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, so a new owner removes the old observer and registers a fresh
    // one.
    DisposableEffect(lifecycleOwner) {
        // When the owner is already resumed, adding the observer still delivers ON_RESUME, so
        // alMostrarse also runs on first display and not only on returns.
        val obs = LifecycleEventObserver { _, ev ->
            if (ev == Lifecycle.Event.ON_RESUME) model.alMostrarse()
        }
        lifecycleOwner.lifecycle.addObserver(obs)
        // Removing the observer on dispose stops a screen that has left composition from still
        // triggering model reloads.
        onDispose { lifecycleOwner.lifecycle.removeObserver(obs) }
    }

    // The outer column stacks the top bar, the filters, the weighted scroll area and the footer.
    // The weight(1f) on the scroll area keeps the footer pinned to the bottom.
    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        TopAppBar(
            title = { Text(stringResource(R.string.cot_titulo)) },
            navigationIcon = {
                IconButton(onClick = onVolver) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                }
            },
            actions = {
                // Acción «nueva cotización» sólo si el usuario puede gestionar.
                if (model.puedeGestionar) {
                    // The lambda is remembered per onEditar so the button gets a stable onClick.
                    // It passes 0 as the id to request a new quotation.
                    val editarClick = remember(onEditar) { { onEditar(0) } }
                    Button(
                        onClick = editarClick,
                        modifier = Modifier.padding(end = 8.dp).height(36.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = FiushNaranja, contentColor = Color.White),
                        contentPadding = PaddingValues(horizontal = 12.dp),
                    ) {
                        Text(stringResource(R.string.cot_nueva))
                    }
                }
            },
        )

        // The filter bar sits outside the scroll area, so it stays visible while the table
        // scrolls.
        Filtros(model)

        // Zona con scroll: tabla/vacío/cargando/error.
        Column(Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())) {
            // The branches are checked in order: loading wins over an error, and an error wins
            // over an empty list. The table is shown only when none of those apply.
            when {
                model.cargando -> Box(
                    Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center,
                ) { CircularProgressIndicator() }

                // Error inline con reintentar.
                model.mensajeError != null -> Column(Modifier.padding(16.dp)) {
                    // The elvis fallback is needed because a property read from another class
                    // cannot be smart-cast after the null check above.
                    Text(model.mensajeError ?: "", color = FiushDanger, fontSize = 13.sp)
                    // Retry reuses model.cargar, the same call the Buscar button makes.
                    TextButton(onClick = model::cargar, content = { Text(stringResource(R.string.cot_reintentar)) })
                }

                model.cotizaciones.isEmpty() -> Text(
                    stringResource(R.string.cot_vacio),
                    modifier = Modifier.padding(16.dp),
                    color = MaterialTheme.colorScheme.secondary,
                    fontSize = 13.sp,
                )

                else -> Tabla(model)
            }
        }

        // Totales fijos al fondo, fuera del área con scroll.
        if (!model.cargando && model.mensajeError == null) Pie(model)
    }

    // The detail dialog is shown only while seleccionada is non-null. Edit closes the detail first
    // and then navigates with the row's id.
    model.seleccionada?.let { brief ->
        Detalle(
            brief = brief,
            completa = model.completa,
            model = model,
            onEditar = { model.cerrarDetalle(); onEditar(brief.id) },
        )
    }

    // Diálogo bloqueante mientras se genera el PDF.
    if (model.generandoPdf) {
        // A no-op dismiss plus disabled back press and outside click mean the user cannot close
        // this dialog. It goes away only when generandoPdf turns false.
        Dialog(
            onDismissRequest = {},
            properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false),
        ) {
            CircularProgressIndicator()
        }
    }
}

/**
 * Filter bar: a free-text client search, a status dropdown and a search button.
 */
@Composable
private fun Filtros(model: CotizacionesViewModel) {
    // Whether the menu is open is local UI state and is not stored in the model.
    var estadoAbierto by remember { mutableStateOf(false) }
    val canalCampo = RoundedCornerShape(6.dp)
    val campoBorde = BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.5f))
    Surface(Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.25f)) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Cliente: campo de búsqueda que ocupa el ancho libre.
            Surface(
                modifier = Modifier.weight(1f).height(34.dp),
                shape = canalCampo,
                color = Color.Transparent,
                border = campoBorde,
            ) {
                // Typing only writes to model.buscar, and this field starts no load itself. The
                // results are refreshed by the Buscar button further down.
                BasicTextField(
                    value = model.buscar,
                    onValueChange = { model.buscar = it },
                    singleLine = true,
                    textStyle = TextStyle(fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurface),
                    modifier = Modifier.fillMaxSize().padding(horizontal = 8.dp, vertical = 8.dp),
                )
            }

            // Estado: chip de ancho fijo que abre el menú de estados.
            Box {
                // Tapping the chip only opens the menu. The label shows the current model.estado
                // through textoEstado.
                Surface(
                    onClick = { estadoAbierto = true },
                    modifier = Modifier.width(112.dp).height(34.dp),
                    shape = canalCampo,
                    color = Color.Transparent,
                    border = campoBorde,
                ) {
                    Row(
                        modifier = Modifier.fillMaxSize().padding(horizontal = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // weight(1f) lets the label take whatever width the arrow leaves, and it
                        // ellipsizes inside the fixed 112dp chip.
                        Text(
                            text = stringResource(textoEstado(model.estado)),
                            modifier = Modifier.weight(1f),
                            fontSize = 13.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        Text(text = "▾", fontSize = 10.sp)
                    }
                }
                DropdownMenu(
                    expanded = estadoAbierto,
                    onDismissRequest = { estadoAbierto = false },
                ) {
                    // Each entry of FILTROS_ESTADO becomes a menu item. Picking one closes the
                    // menu and then passes that option to cambiarEstadoFiltro.
                    FILTROS_ESTADO.forEach { opcion ->
                        DropdownMenuItem(
                            text = { Text(stringResource(textoEstado(opcion)), fontSize = 13.sp) },
                            onClick = {
                                estadoAbierto = false
                                model.cambiarEstadoFiltro(opcion)
                            },
                        )
                    }
                }
            }

            // Runs model.cargar with whatever search text and status are currently set.
            Button(
                onClick = model::cargar,
                modifier = Modifier.height(34.dp),
                shape = RoundedCornerShape(6.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = FiushNaranja, contentColor = Color.White,
                ),
                contentPadding = PaddingValues(horizontal = 10.dp),
            ) {
                Text(stringResource(R.string.cot_buscar))
            }
        }
    }
}

/**
 * Draws the header row, then one clickable row per quotation. Each row is followed by a thin
 * divider.
 */
@Composable
private fun Tabla(model: CotizacionesViewModel) {
    // Cada encabezado usa el mismo ancho/peso que la celda de datos de su columna.
    Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        // The column widths are 62dp for the number, the remaining space for the client, 92dp for
        // the total and 80dp for the status (8dp start padding included). They must match the data
        // cells below or the columns will drift apart.
        Encabezado(stringResource(R.string.cot_col_numero), Modifier.width(62.dp))
        Encabezado(stringResource(R.string.cot_col_cliente), Modifier.weight(1f))
        Encabezado(stringResource(R.string.cot_col_total), Modifier.width(92.dp), TextAlign.End)
        Encabezado(stringResource(R.string.cot_col_estado), Modifier.width(80.dp).padding(start = 8.dp))
    }
    HorizontalDivider(thickness = 1.dp, color = MaterialTheme.colorScheme.primary.copy(alpha = 0.4f))
    // With even indexes tinted, rows 0, 2 and 4 get the stripe and rows 1, 3 and 5 stay
    // transparent.
    model.cotizaciones.forEachIndexed { index, brief ->
        // Filas alternas con fondo tenue.
        val colorFila = if (index % 2 == 0) MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.25f) else Color.Transparent
        // The order matters. Because the background is applied before the alpha, the stripe stays
        // at full strength while the cells fade. Because the padding comes last, the whole padded
        // row responds to taps.
        Row(
            Modifier.fillMaxWidth().background(colorFila).clickable { model.abrirDetalle(brief) }
                // Las pendientes de sincronizar se ven atenuadas.
                .alpha(if (brief.pendiente) 0.6f else 1f)
                .padding(8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = brief.numeroTexto, modifier = Modifier.width(62.dp),
                fontSize = 12.sp, fontWeight = FontWeight.Bold, maxLines = 1,
            )
            // The client cell takes the remaining width and keeps 6dp clear before the total. Long
            // names are cut to one line with an ellipsis.
            Text(
                text = brief.clienteNombre, modifier = Modifier.weight(1f).padding(end = 6.dp),
                fontSize = 12.sp, fontWeight = FontWeight.SemiBold, overflow = TextOverflow.Ellipsis, maxLines = 1,
            )
            // Moneda.formatear renders the amount, which is right-aligned so totals line up in
            // their 92dp column.
            Text(
                text = Moneda.formatear(brief.total),
                modifier = Modifier.width(92.dp),
                color = FiushNaranja, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                textAlign = TextAlign.End, maxLines = 1,
            )
            Box(Modifier.width(80.dp).padding(start = 8.dp), contentAlignment = Alignment.TopStart) {
                // Both the label and the colour come from estadoVisible rather than estado.
                // Through colorEstado, "aceptada", "rechazada" and "vencida" get their own
                // colours, and any other value gets the info blue.
                Pildora(stringResource(textoEstado(brief.estadoVisible)), colorEstado(brief.estadoVisible))
            }
        }
        HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.12f))
    }
}

/** Encabezado de columna de la tabla: primary, bold 11sp, una línea. */
@Composable
fun Encabezado(
    texto: String,
    modifier: Modifier,
    alinear: TextAlign = TextAlign.Start,
) {
    // Single line with no overflow setting, so a header wider than its column is clipped.
    Text(
        text = texto, modifier = modifier,
        color = MaterialTheme.colorScheme.primary,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        textAlign = alinear,
        maxLines = 1,
    )
}

/**
 * The footer counts only what the model currently lists. It is hidden by the caller while loading
 * or when there is an error.
 */
@Composable
private fun Pie(model: CotizacionesViewModel) {
    // aceptadas is read once, so the count and the sum are computed from the same list.
    val aceptadas = model.aceptadas
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f),
    ) {
        Column(Modifier) {
            HorizontalDivider(thickness = 1.dp, color = MaterialTheme.colorScheme.outline.copy(alpha = 0.3f))
            Column(
                Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
            ) {
                // The first figure counts every loaded row, whatever its status.
                FilaPie(stringResource(R.string.cot_total_cotizaciones), "${model.cotizaciones.size}")
                FilaPie(stringResource(R.string.cot_total_aceptadas), "${aceptadas.size}")
                // Suma de los totales de las aceptadas.
                val sumaAceptadas = aceptadas.sumOf { it.total }
                // The sum uses sumOf over the totals. For example, accepted totals of 100 and 250
                // give a count of 2 and a value of 350 before formatting, and an empty list gives
                // 0.
                FilaPie(stringResource(R.string.cot_total_valor_aceptadas), Moneda.formatear(sumaAceptadas))
            }
        }
    }
}

/** Fila del pie de totales: etiqueta a la izquierda, valor en bold primary a la derecha. */
@Composable
private fun FilaPie(etiqueta: String, valor: String) {
    // SpaceBetween pushes the label to the left edge and the value to the right edge of the row.
    Row(
        Modifier.fillMaxWidth().padding(top = 3.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            text = etiqueta,
            fontSize = 15.sp,
            color = MaterialTheme.colorScheme.onSurface,
        )
        Text(
            text = valor,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.primary,
        )
    }
}

/**
 * Diálogo de detalle de la cotización. Usa la versión completa si ya llegó, conservando
 * estado, estado visible y marca de pendiente de la fila de la lista.
 */
@Composable
private fun Detalle(
    brief: Cotizacion,
    completa: Cotizacion?,
    model: CotizacionesViewModel,
    onEditar: () -> Unit,
) {
    // Once the full quotation has loaded, it supplies the content. Status, visible status and the
    // pending flag still come from the list row, so the dialog matches the pill the user tapped.
    // While completa is null, the row itself is shown.
    val c = completa?.copy(
        estado = brief.estado,
        estadoVisible = brief.estadoVisible,
        pendiente = brief.pendiente,
    ) ?: brief
    // Dismissing the dialog (back press or an outside tap) calls cerrarDetalle, which is how
    // seleccionada is cleared.
    Dialog(
        onDismissRequest = model::cerrarDetalle,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // usePlatformDefaultWidth is disabled above, which lets this surface span 98% of the
        // screen width instead of the platform's narrower default.
        Surface(
            modifier = Modifier.fillMaxWidth(0.98f).padding(vertical = 12.dp),
            shape = RoundedCornerShape(16.dp),
            color = MaterialTheme.colorScheme.background,
            tonalElevation = 6.dp,
        ) {
            // Receives both the merged quotation and the raw completa, so it can tell whether the
            // full version has arrived yet.
            DetalleCotizacionContent(model, c, completa, onEditar).Content()
        }
    }
}

/** Etiqueta compacta con fondo del color dado al 18 %. */
@Composable
fun Pildora(texto: String, color: Color) {
    // The background is the same colour at 18% alpha, while the text keeps full strength, so every
    // status reads as a tinted chip.
    Surface(
        shape = RoundedCornerShape(6.dp),
        color = color.copy(alpha = 0.18f),
    ) {
        Text(
            text = texto,
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
            color = color,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

/**
 * Section header: a bold primary title followed by a matching 40% primary rule.
 */
@Composable
internal fun Seccion(titulo: String) {
    Text(
        text = titulo,
        modifier = Modifier.padding(top = 8.dp, bottom = 2.dp),
        color = MaterialTheme.colorScheme.primary,
        fontSize = 13.sp,
        fontWeight = FontWeight.Bold,
    )
    HorizontalDivider(thickness = 1.dp, color = MaterialTheme.colorScheme.primary.copy(alpha = 0.4f))
}

/**
 * esPar lets callers stripe consecutive rows the same way the table does.
 */
@Composable
internal fun Dato(etiqueta: String, valor: String, esPar: Boolean) {
    val fondo = if (esPar) MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.25f) else Color.Transparent
    Row(
        Modifier.fillMaxWidth().background(fondo).padding(horizontal = 6.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Text(
            text = etiqueta,
            modifier = Modifier.padding(end = 8.dp),
            color = MaterialTheme.colorScheme.secondary,
            fontSize = 12.sp,
        )
        // The value takes the remaining width and is right-aligned, so a long value wraps inside
        // that space instead of pushing the label out.
        Text(
            text = valor,
            modifier = Modifier.weight(1f),
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.End,
        )
    }
    // A faint divider after each row separates the entries even when striping is off.
    HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.12f))
}

/**
 * Total row. negrita switches to 13/14sp bold with an orange value, which marks the headline
 * amount.
 */
@Composable
internal fun FilaTotal(etiqueta: String, valor: String, negrita: Boolean = false) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Text(
            text = etiqueta,
            fontSize = if (negrita) 13.sp else 12.sp,
            fontWeight = if (negrita) FontWeight.Bold else FontWeight.Normal,
        )
        // The value is always bold. Only its size and colour depend on negrita.
        Text(
            text = valor,
            color = if (negrita) FiushNaranja else MaterialTheme.colorScheme.onSurface,
            fontSize = if (negrita) 14.sp else 12.sp,
            fontWeight = FontWeight.Bold,
        )
    }
    HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.12f))
}
