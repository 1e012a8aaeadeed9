/*
 * Renders the courier-delivery strip for a home-delivery order. vistaEntrega turns an Entrega, or
 * its absence, plus a server-clock instant into a VistaEntrega. That result holds the chip text,
 * chip color, button action, optional label and optional warning. FranjaEntrega draws it and sends
 * button clicks to EntregasEnVivo. ahoraDelServidor ticks the instant once per second only while
 * the view sets corre, so countdowns refresh. Cancelling an assigned delivery calls
 * EntregasEnVivo.pedirMotivo instead of cancelar, and DialogoMotivoCancelacion shows while
 * EntregasEnVivo.pidiendoMotivo holds a request, then finishes the cancel with a reason and a
 * note.
 */
package com.norrorix.app.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norrorix.app.core.network.Entrega
import com.norrorix.app.core.network.EntregasEnVivo
import com.norrorix.app.core.network.RelojServidor
import com.norrorix.app.ui.theme.fiushDanger
import com.norrorix.app.ui.theme.fiushMesaLibre
import com.norrorix.app.ui.theme.fiushMesaOcupada
import kotlinx.coroutines.delay

/**
 * Compared with oferta.ronda once a round has run out without a lockout. Below this value the
 * strip offers a retry; at or above it the strip shows searching with cancel. For example, ronda 1
 * gives REINTENTAR and ronda 2 gives CANCELAR.
 */
private const val RONDAS_DOMICILIARIO = 2

/**
 * Each pair is a reason key passed to cancelar and the label shown next to its radio button. The
 * key "otro" is the one that makes the note mandatory in DialogoMotivoCancelacion.
 */
private val MOTIVOS_CANCELACION = listOf(
    "tardo_en_llegar" to "Se demoró en llegar al restaurante",
    "cliente_cancelo" to "El cliente canceló el pedido",
    "mensajero_propio" to "Lo despachamos con nuestro mensajero",
    "otro" to "Otro",
)

/**
 * A plain function with no composition, so it can run twice per recomposition in FranjaEntrega. A
 * null entrega means nothing has been requested yet, so the only thing offered is the call action.
 * Any estado not matched below falls through to VistaEntrega() with its default fields.
 */
internal fun vistaEntrega(entrega: Entrega?, ahora: Long): VistaEntrega {
    if (entrega == null) return VistaEntrega(accion = AccionEntrega.LLAMAR)
    return when (entrega.estado) {
        // Cancelada: nadie aceptó y se despacha con el mensajero propio.
        "cancelada" -> VistaEntrega(
            chip = "Nadie aceptó",
            colorChip = fiushDanger,
            aviso = "Nadie aceptó en dos rondas: despache con su propio mensajero.",
        )
        "buscando" -> {
            // A null oferta fails both estado comparisons below, so it reaches the else branch:
            // searching, with cancel. The en_curso branch sets corre so its seconds countdown
            // refreshes each tick.
            val oferta = entrega.oferta
            when {
                // Optimista: la capa aún no responde; texto neutro y sin acción.
                entrega.optimista -> VistaEntrega(
                    chip = "Buscando domiciliario...",
                )
                // Ronda viva: "Buscando · <nombre> <seg> s" con cuenta regresiva.
                oferta?.estado == "en_curso" -> VistaEntrega(
                    chip = "Buscando · ${oferta.ofrecidaA.orEmpty()} " +
                        "${RelojServidor.segundosHasta(oferta.venceEn, ahora)} s",
                    accion = AccionEntrega.CANCELAR,
                    corre = true,
                )
                // Cerrada sin aceptación: "Nadie aceptó" (rojo).
                oferta?.estado == "agotada" -> {
                    // The lockout is checked before the round count, so even after the last round
                    // the disabled countdown button shows first. With corre set, the label updates
                    // each second and the branch switches once bloqueo reaches zero or less.
                    val bloqueo = RelojServidor.segundosHasta(oferta.bloqueadaHasta, ahora)
                    if (bloqueo > 0) VistaEntrega(
                        chip = "Nadie aceptó",
                        colorChip = fiushDanger,
                        // Mientras dura el bloqueo, el botón muestra el contador
                        // y queda deshabilitado.
                        accion = AccionEntrega.BLOQUEADA,
                        textoAccion = "Reintentar en ${EntregasEnVivo.minutosSegundos(bloqueo)}",
                        corre = true,
                    ) else if (oferta.ronda < RONDAS_DOMICILIARIO) VistaEntrega(
                        chip = "Nadie aceptó",
                        colorChip = fiushDanger,
                        accion = AccionEntrega.REINTENTAR,
                    ) else VistaEntrega(
                        // Rondas agotadas sin bloqueo: sigue buscando, con opción
                        // de cancelar.
                        chip = "Buscando domiciliario...",
                        accion = AccionEntrega.CANCELAR,
                    )
                }
                else -> VistaEntrega(
                    chip = "Buscando domiciliario...",
                    accion = AccionEntrega.CANCELAR,
                )
            }
        }
        "asignada" -> VistaEntrega(
            chip = "Asignado a ${entrega.domiciliarioNombre.orEmpty()}",
            colorChip = fiushMesaOcupada,
            accion = AccionEntrega.CANCELAR,
        )
        "en_camino" -> VistaEntrega(
            chip = "En camino",
            colorChip = fiushMesaLibre,
        )
        else -> VistaEntrega()
    }
}

/**
 * "Ahora" del servidor, tickeado cada segundo solo mientras [corre].
 */
@Composable
internal fun ahoraDelServidor(corre: Boolean): Long {
    // remember keeps a single state across recompositions. The initial value comes from the server
    // clock at first composition.
    val ahora = remember { mutableLongStateOf(RelojServidor.ahora()) }
    // The effect restarts whenever corre changes. The immediate read refreshes the instant even
    // when corre turns false, so a stopped clock does not freeze on an old value.
    LaunchedEffect(corre) {
        ahora.longValue = RelojServidor.ahora()
        if (!corre) return@LaunchedEffect
        // The loop ends only when Compose cancels the effect, which happens on a change of corre
        // or when the composable leaves. delay is where that cancellation takes effect.
        while (true) {
            delay(1_000)
            ahora.longValue = RelojServidor.ahora()
        }
    }
    // Reading longValue here subscribes the caller, so each tick recomposes FranjaEntrega.
    return ahora.longValue
}

/**
 * Fila con el chip de estado de la entrega y el botón de su acción (llamar,
 * reintentar o cancelar el domiciliario), más un aviso opcional debajo.
 * [domicilioId] y [numero] identifican el pedido al que se dirige la acción.
 */
@Composable
fun FranjaEntrega(
    entrega: Entrega?,
    domicilioId: Int,
    numero: Int,
    modifier: Modifier = Modifier,
) {
    // There are two passes. The inner call, using the current instant, only decides whether a
    // ticking clock is needed. The outer call uses the ticked instant to build the text that is
    // actually shown.
    val vista = vistaEntrega(entrega, ahoraDelServidor(corre = vistaEntrega(entrega, RelojServidor.ahora()).corre))
    Column(modifier = modifier) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the chip all the leftover width, so the button keeps its natural
            // size at the end. The Box is laid out even when there is no chip, which keeps the
            // button at the right edge.
            Box(modifier = Modifier.weight(1f)) {
                vista.chip?.let { chip ->
                    ChipEntrega(
                        texto = chip,
                        color = vista.colorChip,
                    )
                }
            }
            // With no action (cancelada, en_camino, an optimistic search, or an unknown state) no
            // button is drawn.
            vista.accion?.let { accion ->
                // Cancelar lleva contorno de peligro; Bloqueada se ve tenue y
                // queda deshabilitada.
                OutlinedButton(
                    onClick = {
                        when (accion) {
                            // A retry sends the same llamar request as the first call for a
                            // courier.
                            AccionEntrega.LLAMAR, AccionEntrega.REINTENTAR ->
                                EntregasEnVivo.llamar(domicilioId, numero)
                            // Asignada: se pide el motivo antes de cancelar.
                            // Si no, se cancela directo.
                            AccionEntrega.CANCELAR ->
                                if (entrega?.estado == "asignada") {
                                    // Only an assigned delivery asks for a reason; in every other
                                    // state CANCELAR cancels at once without a reason or note.
                                    EntregasEnVivo.pedirMotivo(domicilioId, numero)
                                } else EntregasEnVivo.cancelar(domicilioId, numero)
                            // Does nothing; the button is also disabled for this action through
                            // enabled.
                            AccionEntrega.BLOQUEADA -> {}
                        }
                    },
                    modifier = Modifier.height(32.dp),
                    enabled = accion != AccionEntrega.BLOQUEADA,
                    border = BorderStroke(
                        1.dp,
                        when (accion) {
                            // Cancel gets a danger-tinted outline, the locked action a faint
                            // primary outline, and the rest a strong primary outline.
                            AccionEntrega.CANCELAR -> fiushDanger.copy(alpha = 0.7f)
                            AccionEntrega.BLOQUEADA ->
                                MaterialTheme.colorScheme.primary.copy(alpha = 0.3f)
                            else -> MaterialTheme.colorScheme.primary.copy(alpha = 0.8f)
                        },
                    ),
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 2.dp),
                ) {
                    // Only the BLOQUEADA branch of vistaEntrega sets textoAccion, so the countdown
                    // replaces the label there; every other action uses the fixed labels.
                    Text(
                        text = vista.textoAccion ?: when (accion) {
                            AccionEntrega.LLAMAR -> "Llamar domiciliario"
                            AccionEntrega.REINTENTAR -> "Buscar otra vez"
                            else -> "Cancelar domiciliario"
                        },
                        color = if (accion == AccionEntrega.CANCELAR) fiushDanger else Color.Unspecified,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }
        // In vistaEntrega only the cancelada state sets aviso, which tells the user to dispatch
        // with their own courier.
        vista.aviso?.let { aviso ->
            Text(
                text = aviso,
                modifier = Modifier.padding(top = 4.dp),
                color = MaterialTheme.colorScheme.secondary,
                fontSize = 12.sp,
            )
        }
    }
}

/**
 * Pide el motivo de cancelar mientras [EntregasEnVivo.pidiendoMotivo] tenga un
 * pedido: elección obligatoria y nota de hasta 255 caracteres (obligatoria para
 * "otro"). Confirmar cierra el diálogo y cancela con el motivo y la nota.
 */
@Composable
fun DialogoMotivoCancelacion() {
    // Returns without drawing anything when no request is pending. The pending request object keys
    // the state below.
    val pidiendo = EntregasEnVivo.pidiendoMotivo.collectAsState().value ?: return
    // Keyed on pidiendo, so a new request starts with no reason chosen and an empty note instead
    // of carrying over the last one.
    var motivo by remember(pidiendo) { mutableStateOf<String?>(null) }
    var nota by remember(pidiendo) { mutableStateOf("") }
    // For example, "otro" with the note "  " is not ready, while "cliente_cancelo" with an empty
    // note is ready. The confirm button stays disabled until this holds.
    val listo = motivo != null && (motivo != "otro" || nota.isNotBlank())
    // Dismissing or pressing Volver only closes the dialog. Confirm calls cerrarMotivo first and
    // then cancelar with the captured pidiendo ids, motivo and nota.
    AlertDialog(
        onDismissRequest = EntregasEnVivo::cerrarMotivo,
        confirmButton = {
            TextButton(
                onClick = {
                    EntregasEnVivo.cerrarMotivo()
                    EntregasEnVivo.cancelar(pidiendo.domicilioId, pidiendo.numero, motivo, nota)
                },
                enabled = listo,
            ) {
                Text(
                    text = "Cancelar domiciliario",
                    color = if (listo) fiushDanger else Color.Unspecified,
                )
            }
        },
        dismissButton = {
            TextButton(onClick = { EntregasEnVivo.cerrarMotivo() }) { Text("Volver") }
        },
        title = { Text("Motivo de la cancelación") },
        text = {
            Column(modifier = Modifier.selectableGroup()) {
                // domiciliarioNombre is interpolated as it is, with no null fallback.
                Text(
                    text = "${pidiendo.domiciliarioNombre} ya aceptó este pedido. Elija el motivo: " +
                        "se le avisará al domiciliario y quedará en su historial.",
                )
                Spacer(Modifier.height(8.dp))
                // Each pair is destructured into the key stored in motivo and the visible label.
                // Selecting a row replaces the previous choice, since motivo holds a single key.
                MOTIVOS_CANCELACION.forEach { (clave, etiqueta) ->
                    val seleccionado = motivo == clave
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .selectable(
                                selected = seleccionado,
                                role = Role.RadioButton,
                                onClick = { motivo = clave },
                            )
                            .padding(vertical = 2.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // onClick is null so the whole row handles selection through selectable.
                        // The row is then one touch target and a single radio item for
                        // accessibility.
                        RadioButton(selected = seleccionado, onClick = null)
                        Spacer(Modifier.width(8.dp))
                        Text(text = etiqueta, fontSize = 14.sp)
                    }
                }
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = nota,
                    onValueChange = { nota = it.take(255) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Nota") },
                    placeholder = { Text("Obligatoria si el motivo es Otro") },
                    maxLines = 3,
                )
            }
        },
    )
}

/**
 * Píldora teñida con [color] para el estado de la entrega: una sola línea, con
 * elipsis si el texto no cabe.
 */
@Composable
fun ChipEntrega(
    texto: String,
    color: Color,
    modifier: Modifier = Modifier,
) {
    // Surface is fully qualified because it is not imported above.
    androidx.compose.material3.Surface(
        modifier,
        shape = RoundedCornerShape(12.dp),
        color = color.copy(alpha = 0.22f),
        border = BorderStroke(1.dp, color.copy(alpha = 0.65f)),
    ) {
        // The text always uses onSurface so it stays readable whatever color the chip is tinted.
        // maxLines 1 with an ellipsis keeps long courier names from widening the row.
        Text(
            text = texto,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Confirmación de cancelar el domiciliario con [titulo] y [mensaje]; descartar
 * el diálogo equivale a [onVolver].
 */
@Composable
fun DialogoCancelarDomiciliario(
    titulo: String,
    mensaje: String,
    onCancelar: () -> Unit,
    onVolver: () -> Unit,
) {
    // The caller owns whether this dialog is shown. Dismissing it calls onVolver, the same as the
    // Volver button, and neither button closes it by itself.
    AlertDialog(
        onDismissRequest = onVolver,
        confirmButton = {
            TextButton(onClick = onCancelar) {
                Text("Cancelar domiciliario", color = fiushDanger)
            }
        },
        dismissButton = {
            TextButton(onClick = onVolver) { Text("Volver") }
        },
        title = { Text(titulo) },
        text = { Text(mensaje) },
    )
}
