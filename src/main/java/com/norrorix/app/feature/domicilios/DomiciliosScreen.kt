/*
 * Builds the delivery-orders screen with Jetpack Compose, reading all data from
 * DomiciliosViewModel and reporting navigation through callbacks passed in by the caller.
 * DomiciliosScreen starts a load, shows the section tutorial when GestorTutorial asks for it, and
 * turns live notices from EntregasEnVivo into toasts. It then picks one of three bodies from the
 * view model state: a spinner, a full-screen error, or ContenidoDomicilios. ContenidoDomicilios
 * splits the data into waiting domicilios, shown under a color legend and a table header, and a
 * second group of deliveries already out with a courier. Row values such as the waiting minutes
 * and the formatted total are plain functions computed during composition.
 */
package com.norrorix.app.feature.domicilios

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.norrorix.app.core.moneda.Moneda
import com.norrorix.app.core.network.DomicilioResumen
import com.norrorix.app.core.network.Entrega
import com.norrorix.app.core.network.EntregasEnVivo
import com.norrorix.app.core.network.Permisos
import com.norrorix.app.core.tutorial.GestorTutorial
import com.norrorix.app.core.tutorial.SeccionTutorial
import com.norrorix.app.ui.components.AvisoPedido
import com.norrorix.app.ui.components.BotonMenuOpciones
import com.norrorix.app.ui.components.BotonPerfil
import com.norrorix.app.ui.components.ChipEntrega
import com.norrorix.app.ui.components.DialogoMotivoCancelacion
import com.norrorix.app.ui.components.vistaEntrega
import com.norrorix.app.ui.components.tutorial.ItemTutorial
import com.norrorix.app.ui.components.tutorial.TutorialDialog
import com.norrorix.app.ui.theme.FiushDanger
import com.norrorix.app.ui.theme.FiushMesaOcupada
import com.norrorix.app.ui.theme.FiushNaranja

import java.time.Duration
import java.time.OffsetDateTime
import java.time.format.DateTimeParseException

// Estados de una entrega que ya salió con domiciliario.
private val ESTADOS_EN_LA_CALLE = setOf("asignada", "en_camino")

// Pantalla de domicilios: pestañas superiores (MESAS / DOMICILIOS / CAJA RÁPIDA), los domicilios
// en espera con su leyenda de colores y, debajo, las entregas que ya están en la calle.
@Composable
fun DomiciliosScreen(
    onIrAMesas: () -> Unit,
    onIrAMostrador: () -> Unit,
    onIrAPerfil: () -> Unit,
    onIrAOpcion: (ruta: String?, permiso: String) -> Unit = { _, _ -> },
    onCerrarSesion: () -> Unit,
    onAbrirDomicilio: (domicilioId: Int) -> Unit = {},
    onIrALaVenta: (ventaId: Int) -> Unit = {},
    onNuevoDomicilio: () -> Unit = {},
    viewModel: DomiciliosViewModel = viewModel(),
) {
    // The Unit key makes this run once when the screen enters composition, not on every
    // recomposition. Later reloads from this screen come from the retry actions, which call cargar
    // again.
    LaunchedEffect(Unit) { viewModel.cargar() }
    val context = LocalContext.current

    // The flag is read from GestorTutorial once and remembered. Closing the dialog stores the seen
    // mark for debeMostrar and clears the flag, so the dialog disappears at once.
    var mostrarTutorial by remember {
        mutableStateOf(GestorTutorial.debeMostrar(context, SeccionTutorial.DOMICILIOS))
    }

    // Collects for as long as the screen stays in composition; leaving the screen cancels the
    // coroutine and stops the toasts. Each notice becomes its own short toast.
    LaunchedEffect(Unit) {
        EntregasEnVivo.avisos.collect { aviso ->
            Toast.makeText(context, aviso, Toast.LENGTH_SHORT).show()
        }
    }

    // The dialog draws over the normal content, which is still composed underneath it.
    if (mostrarTutorial) {
        TutorialDialog(
            titulo = "Módulo de Domicilios",
            subtitulo = "Despachos y entregas de pedidos",
            instrucciones = listOf(
                ItemTutorial(
                    1,
                    "Nuevo Domicilio",
                    "Toca el botón '+ Nuevo domicilio' para registrar la dirección, teléfono, cliente y los platos solicitados.",
                ),
                ItemTutorial(
                    2,
                    "Estados del Pedido",
                    "La lista muestra si la comanda está pendiente de confirmación o si ya fue confirmada para preparación.",
                ),
                ItemTutorial(
                    3,
                    "Llamar y Asignar Domiciliario",
                    "Una vez confirmado el pedido, puedes llamar a un repartidor o asociar la entrega directamente.",
                ),
                ItemTutorial(
                    4,
                    "Cobrar y Finalizar",
                    "Al tocar cualquier pedido accedes a su detalle para modificarlo, cobrarlo o gestionar su estado de entrega.",
                ),
            ),
            textoBoton = "¡Entendido! Gestionar Domicilios",
            onCerrar = {
                GestorTutorial.marcarVisto(context, SeccionTutorial.DOMICILIOS)
                mostrarTutorial = false
            },
        )
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
    ) {
        TopAppBar(
            title = {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Only the inactive tabs navigate. The DOMICILIOS tab gets an empty click
                    // handler because it is the current screen.
                    PestanaTab(texto = "MESAS", activo = false, onClick = onIrAMesas)
                    // DOMICILIOS (activa)
                    PestanaTab(texto = "DOMICILIOS", activo = true, onClick = { })
                    PestanaTab(texto = "CAJA RÁPIDA", activo = false, onClick = onIrAMostrador)
                }
            },
            actions = {
                AvisoPedido(onIrAlPedido = onAbrirDomicilio, onIrALaVenta = onIrALaVenta)
                BotonPerfil(onClick = onIrAPerfil)
                BotonMenuOpciones(onSeleccionarItem = onIrAOpcion, onCerrarSesion = onCerrarSesion)
            },
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = MaterialTheme.colorScheme.background,
            ),
        )
        // Raya sutil bajo la barra.
        HorizontalDivider(
            thickness = 1.dp,
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.08f),
        )

        // Order matters. Loading wins over everything, so a reload hides rows already fetched
        // behind the spinner. The full-screen error appears only when no domicilio is listed, and
        // it then also hides any courier entregas. With rows present, the error becomes the banner
        // inside ContenidoDomicilios instead.
        when {
            viewModel.cargando -> EstadoCargando()
            // The branch condition has just checked that mensajeError is not null, so the `?: ""`
            // only satisfies the type checker here.
            viewModel.domicilios.isEmpty() && viewModel.mensajeError != null ->
                EstadoError(mensaje = viewModel.mensajeError ?: "", onReintentar = { viewModel.cargar() })
            else -> ContenidoDomicilios(
                viewModel = viewModel,
                onAbrirDomicilio = onAbrirDomicilio,
                onNuevoDomicilio = onNuevoDomicilio,
            )
        }
    }
    // Diálogo para capturar el motivo de una cancelación.
    DialogoMotivoCancelacion()
}

// Pestaña de la franja superior: texto con borde; la activa se resalta con el color primario.
@Composable
private fun PestanaTab(texto: String, activo: Boolean, onClick: () -> Unit) {
    // The active tab uses primary at 20% fill with a 50% border. Inactive tabs use a faint
    // surfaceVariant fill and a 15% onSurface border. The same 8 dp rounded shape is passed to
    // both the Surface and the border, so the outline follows the corners.
    val forma = RoundedCornerShape(8.dp)
    val fondo = if (activo) {
        MaterialTheme.colorScheme.primary.copy(alpha = 0.2f)
    } else {
        MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f)
    }
    val borde = if (activo) {
        MaterialTheme.colorScheme.primary.copy(alpha = 0.5f)
    } else {
        MaterialTheme.colorScheme.onSurface.copy(alpha = 0.15f)
    }
    Surface(
        onClick = onClick,
        shape = forma,
        color = fondo,
        modifier = Modifier.border(1.dp, borde, forma),
    ) {
        Text(
            text = texto,
            color = if (activo) {
                MaterialTheme.colorScheme.primary
            } else {
                MaterialTheme.colorScheme.onSurface.copy(alpha = 0.85f)
            },
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 5.dp),
        )
    }
}

/**
 * Lays out the body once data is available: an optional error banner, then either the empty state
 * or the legend, header and one lazy list holding both groups. The courier group is derived here
 * on every recomposition from viewModel.domicilios and viewModel.entregas, so it follows changes
 * in either.
 */
@Composable
private fun ContenidoDomicilios(
    viewModel: DomiciliosViewModel,
    onAbrirDomicilio: (domicilioId: Int) -> Unit,
    onNuevoDomicilio: () -> Unit,
) {
    // Non-blocking: the error shows above whatever rows are already loaded, and retry calls the
    // same cargar as the initial load.
    viewModel.mensajeError?.let {
        FranjaErrorRecarga(mensaje = it, onReintentar = { viewModel.cargar() })
    }
    // Gates both create buttons, the one in the legend row and the one in the empty state. Without
    // this permission no button to add a domicilio appears on this screen.
    val puedeGestionar = Permisos.puede("domicilios_gestionar")

    // Entregas en la calle (asignadas o en camino) que no pertenecen a los domicilios listados;
    // se muestran debajo, ordenadas por número.
    val idsParaAsignar = viewModel.domicilios.map { it.id }.toSet()
    // Example: with domicilios 3 and 7 waiting, an entrega for domicilio 3 in "asignada" is left
    // out because its row is already in the top list. One for domicilio 9 in "en_camino" and one
    // with no domicilioId in "asignada" are kept. One for domicilio 9 in a state outside
    // ESTADOS_EN_LA_CALLE is dropped. The Set gives constant-time membership checks.
    val conDomiciliario = viewModel.entregas.values
        .filter {
            !(it.domicilioId != null && idsParaAsignar.contains(it.domicilioId)) &&
                it.estado in ESTADOS_EN_LA_CALLE
        }
        .sortedBy { it.numero }

    // Sin domicilios en espera: estado vacío y, debajo, los que ya tienen domiciliario, sin
    // leyenda ni encabezado de tabla.
    if (viewModel.domicilios.isEmpty()) {
        Column(modifier = Modifier.fillMaxSize()) {
            // weight(1f) lets the empty message take the leftover height and pushes the courier
            // group to the bottom. Those rows are composed directly in this Column, not in a lazy
            // list.
            Box(modifier = Modifier.weight(1f)) {
                EstadoVacio(puedeGestionar = puedeGestionar, onNuevoDomicilio = onNuevoDomicilio)
            }
            if (conDomiciliario.isNotEmpty()) {
                TituloConDomiciliario()
                conDomiciliario.forEach { e -> FilaConDomiciliario(entrega = e) }
            }
        }
        // The early return keeps the legend, table header and lazy list out of the empty case.
        return
    }

    Column(modifier = Modifier.fillMaxSize()) {
        // Leyenda de colores y botón para un nuevo domicilio.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Leyenda: círculo del color del estado + texto.
            Column(
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        modifier = Modifier
                            .size(10.dp)
                            .background(color = FiushNaranja, shape = CircleShape),
                    )
                    Spacer(modifier = Modifier.width(6.dp))
                    Text(
                        text = "pendiente por confirmar",
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.9f),
                    )
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        modifier = Modifier
                            .size(10.dp)
                            .background(color = FiushMesaOcupada, shape = CircleShape),
                    )
                    Spacer(modifier = Modifier.width(6.dp))
                    Text(
                        text = "confirmado",
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.9f),
                    )
                }
            }
            // Same permission check as the empty state: users who cannot manage see the legend but
            // no create button.
            if (puedeGestionar) {
                Button(
                    onClick = onNuevoDomicilio,
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                    content = ComposableSingletonsDomiciliosScreenKt.textoNuevoDomicilio,
                )
            }
        }
        // Cabecera de la tabla: CLIENTE | ESPERA | TOTAL.
        EncabezadoTabla()
        HorizontalDivider(color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.1f))
        // Item keys must be unique across the whole list: a domicilio's key is its id (a number)
        // and an entrega's is "entrega-<id>" (text), so the two never collide.
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            // Domicilios en espera, uno por fila, con la franja de su entrega debajo.
            itemsIndexed(viewModel.domicilios, key = IdDomicilioClave) { index, _ ->
                FilaDomicilioItems(viewModel.domicilios, viewModel, onAbrirDomicilio)(this, index)
            }
            // Debajo, las entregas que ya tienen domiciliario.
            if (conDomiciliario.isNotEmpty()) {
                // The group title has a fixed string key, so it is one stable item. It is added
                // only when at least one entrega passed the courier filter.
                item(key = "titulo-con-domiciliario", content = ComposableSingletonsDomiciliosScreenKt.tituloConDomiciliario)
                itemsIndexed(conDomiciliario, key = { _, e -> EntregaClave(e) }) { index, _ ->
                    FilaEntregaItems(conDomiciliario)(this, index)
                }
            }
        }
    }
}

// Cabecera de la lista de domicilios en espera: CLIENTE | ESPERA | TOTAL.
@Composable
private fun EncabezadoTabla() {
    // These widths must match FilaDomicilio. Both rows use 12 dp horizontal padding and a 96 dp
    // end-aligned total, so the TOTAL label sits over the amounts.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = "CLIENTE",
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.secondary,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
        )
        Text(
            text = "ESPERA",
            modifier = Modifier.width(48.dp),
            color = MaterialTheme.colorScheme.secondary,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.End,
        )
        Text(
            text = "TOTAL",
            modifier = Modifier.width(96.dp),
            color = MaterialTheme.colorScheme.secondary,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.End,
        )
    }
}

// Fila de un domicilio en espera: nombre del cliente (sin el "-" inicial), chip y total; el fondo
// y el acento marcan si está confirmado.
@Composable
internal fun FilaDomicilio(
    resumen: DomicilioResumen,
    yaFueTomado: Boolean,
    @Suppress("UNUSED_PARAMETER") esPar: Boolean,
    onClick: () -> Unit,
) {
    // A domicilio already taken (sent to the kitchen) makes the row green. Otherwise the row needs at least one confirmed item and no unconfirmed ones. A mix
    // of both, or neither, stays orange.
    val confirmado = yaFueTomado || (resumen.tieneConfirmados && !resumen.tieneSinConfirmar)
    // One accent drives the whole row: the background at 16% alpha, the wait chip at 30% with a
    // 60% border, and the total in full color. These match the two legend circles above the list.
    val acento = if (confirmado) FiushMesaOcupada else FiushNaranja
    val fondo = acento.copy(alpha = 0.16f)
    // Example: "  - Ana " trims to "- Ana", loses the dash to " Ana", then trims to "Ana". Only
    // one leading dash is removed, so "--Ana" shows "-Ana". Null, blank or a lone "-" fall back to
    // "Sin cliente".
    val nombreLimpio = resumen.clienteNombre
        ?.trim()
        ?.removePrefix("-")
        ?.trim()
        ?.takeIf { it.isNotBlank() }
        ?: "Sin cliente"
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        color = fondo,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 9.dp),
        ) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = nombreLimpio,
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(modifier = Modifier.width(6.dp))
                // Chip con los minutos de espera, junto al nombre.
                Surface(
                    shape = RoundedCornerShape(6.dp),
                    color = acento.copy(alpha = 0.3f),
                    border = BorderStroke(1.dp, acento.copy(alpha = 0.6f)),
                ) {
                    // The minutes come from minutosDesde at composition time. The chip has no
                    // timer of its own, so the count advances only when the row recomposes.
                    Text(
                        text = "${minutosDesde(resumen.abiertoEn)} min",
                        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                        color = MaterialTheme.colorScheme.onSurface,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
                Spacer(modifier = Modifier.width(8.dp))
                // Total con el color de estado, formateado por Moneda.
                Text(
                    text = formatoMoneda(resumen.total),
                    modifier = Modifier.width(96.dp),
                    color = acento,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.End,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/**
 * Title over the courier group. Its start and end padding line up with the 12 dp row insets, and
 * extra top space separates it from the waiting rows.
 */
@Composable
internal fun TituloConDomiciliario() {
    Text(
        text = "Con domiciliario",
        modifier = Modifier.padding(start = 12.dp, top = 16.dp, end = 12.dp, bottom = 6.dp),
        color = MaterialTheme.colorScheme.secondary,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
    )
}

// Fila de una entrega que ya está en la calle: número, cliente y chip de estado.
@Composable
internal fun FilaConDomiciliario(entrega: Entrega) {
    val vista = vistaEntrega(entrega = entrega, ahora = 0)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // This is the same numero the courier group is sorted by in ContenidoDomicilios.
        Text(
            text = "#${entrega.numero}",
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 13.sp,
            fontWeight = FontWeight.ExtraBold,
        )
        // Unlike FilaDomicilio, this name is neither trimmed nor stripped of a leading "-". Only
        // null or blank names become "Sin cliente"; vista.chip may be null, and orEmpty then
        // renders an empty chip.
        Text(
            text = entrega.clienteNombre?.takeIf { it.isNotBlank() } ?: "Sin cliente",
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 13.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Chip de estado de la entrega.
        ChipEntrega(
            texto = vista.chip.orEmpty(),
            color = vista.colorChip,
        )
    }
}

// Helpers de formato/cálculo (función top-level, NO composables) que usan las filas de la tabla.

/** Formatea un total con Moneda. */
private fun formatoMoneda(valor: Double): String = Moneda.formatear(valor)

/** Minutos transcurridos desde un ISO-8601 `abierto_en` hasta ahora (para la columna ESPERA). */
internal fun minutosDesde(abiertoEnIso: String): Long = try {
    // OffsetDateTime.parse needs an ISO-8601 text with an offset, such as one ending in "Z" or
    // "-05:00". A local time without an offset throws DateTimeParseException, and the chip shows
    // 0.
    val abierto = OffsetDateTime.parse(abiertoEnIso)
    // toMinutes truncates, so 9 min 59 s shows 9. coerceAtLeast(0) turns a timestamp that lies
    // ahead of the device clock into 0 instead of a negative count.
    Duration.between(abierto, OffsetDateTime.now(abierto.offset)).toMinutes().coerceAtLeast(0)
} catch (e: DateTimeParseException) {
    // Only parse errors are caught here. A malformed value reads as no waiting time rather than
    // breaking the row.
    0L
}

// ─── Franja de error NO bloqueante (banner sobre el contenido) ────────────────────────────────
@Composable
private fun FranjaErrorRecarga(mensaje: String, onReintentar: () -> Unit) {
    // Tinted with the danger color at 12% alpha. The message is capped at two lines, and its
    // weighted Text leaves room for the retry button on the same row.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = FiushDanger.copy(alpha = 0.12f),
    ) {
        Row(
            modifier = Modifier.padding(start = 12.dp, top = 4.dp, end = 4.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = mensaje,
                modifier = Modifier
                    .weight(1f)
                    .padding(end = 8.dp),
                color = FiushDanger,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodySmall,
            )
            TextButton(
                onClick = onReintentar,
                contentPadding = PaddingValues(horizontal = 10.dp),
                content = ComposableSingletonsDomiciliosScreenKt.textoReintentarFranja,
            )
        }
    }
}

// ─── Estados secundarios (carga inicial, vacío, error total) ──────────────────────────────────
@Composable
private fun EstadoCargando() {
    // Fills the whole body and replaces any list, since it is chosen whenever cargando is true.
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            CircularProgressIndicator()
            // Padding on an empty Spacer yields 16 dp in each direction (8 on each side), which
            // sets the gap between the spinner and the text.
            Spacer(modifier = Modifier.padding(8.dp))
            Text("Cargando domicilios…")
        }
    }
}

@Composable
private fun EstadoVacio(puedeGestionar: Boolean, onNuevoDomicilio: () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                text = "No hay domicilios en espera",
                color = MaterialTheme.colorScheme.secondary,
                textAlign = TextAlign.Center,
            )
            // Without the manage permission, the empty state shows only the message.
            if (puedeGestionar) {
                Spacer(modifier = Modifier.height(16.dp))
                Button(onClick = onNuevoDomicilio, content = ComposableSingletonsDomiciliosScreenKt.textoNuevoDomicilioVacio)
            }
        }
    }
}

/**
 * Full-screen error, used only when no domicilio is listed. Its retry button is always shown,
 * unlike the permission-gated create button.
 */
@Composable
private fun EstadoError(mensaje: String, onReintentar: () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                text = mensaje,
                color = FiushDanger,
                textAlign = TextAlign.Center,
            )
            Spacer(modifier = Modifier.height(16.dp))
            // Retry here and in the banner both reach viewModel.cargar through onReintentar.
            Button(onClick = onReintentar, content = ComposableSingletonsDomiciliosScreenKt.textoReintentarEstadoError)
        }
    }
}
