/*
 * Shows a bell button for the POS that watches the order list in PedidosDeLaCarta, counts the
 * PENDIENTE orders for a red badge, and opens or closes a popup panel. The popup plays a fade and
 * expand animation and hands the tabbed list to AvisoPedidoVisibilidad. It passes the state
 * holders themselves (tab index, orders, open flag) rather than their values, so the panel and the
 * bell read and write the same state. vacioDe picks the empty-list message for the active tab.
 * FilaPedidoAvisado draws one order row, coloured by its state, with number, time, client and
 * total.
 */
package com.norrorix.app.ui.components

import android.text.format.DateFormat
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.norrorix.app.R
import com.norrorix.app.core.avisos.EstadoPedido
import com.norrorix.app.core.avisos.PedidoAvisado
import com.norrorix.app.core.avisos.PedidosDeLaCarta
import com.norrorix.app.core.moneda.Moneda
import com.norrorix.app.ui.theme.FiushMesaOcupada
import com.norrorix.app.ui.theme.FiushNaranja
import java.util.Date

// Pestañas del panel: estado que agrupa + id del texto de la pestaña.
internal val PestanasAvisoPedido = listOf(
    EstadoPedido.PENDIENTE to R.string.aviso_pedido_tab_pendientes,
    EstadoPedido.COCINA to R.string.aviso_pedido_tab_cocina,
    EstadoPedido.ENVIADO to R.string.aviso_pedido_tab_enviados,
)

/**
 * Campanita del POS con los pedidos llegados de La Carta. La burbuja muestra cuántos
 * quedan pendientes y solo aparece si hay alguno.
 */
@Composable
fun AvisoPedido(
    onIrAlPedido: (Int) -> Unit = {},
    onIrALaVenta: (Int) -> Unit = {},
) {
    // The State object is kept apart from the delegated value so it can be handed to
    // AvisoPedidoVisibilidad, which then follows the same live list.
    val pedidosEstado = PedidosDeLaCarta.pedidos.collectAsState()
    val pedidos by pedidosEstado
    // Kept as a MutableState holder so the panel can write false into it and close the popup from
    // inside.
    val abiertoEstado = remember { mutableStateOf(false) }
    var abierto by abiertoEstado
    // Pestaña seleccionada (índice en PestanasAvisoPedido). Pendiente por defecto.
    val pestanaEstado = remember { mutableIntStateOf(0) }
    // The holder in pestanaEstado is what gets passed to the panel, so a tab chosen there persists
    // across openings. Only the bell's onClick resets it to 0.
    var pestanaIdx by pestanaEstado
    val density = LocalDensity.current

    // Recomputed whenever the collected list changes. It drives both whether the badge is shown
    // and whether opening jumps to the first tab.
    val sinAtender = pedidos.count { it.estado == EstadoPedido.PENDIENTE }

    Box {
        IconButton(
            onClick = {
                // Al abrir con pendientes, se muestra directamente su pestaña.
                if (!abierto && sinAtender > 0) pestanaIdx = 0
                abierto = !abierto
            },
        ) {
            Box {
                Icon(
                    painterResource(R.drawable.ic_campana),
                    contentDescription = stringResource(R.string.aviso_pedido_campana_aria),
                )
                if (sinAtender > 0) {
                    // The badge is a 15dp red circle pinned to the icon's top-right corner. It is
                    // composed only while sinAtender is positive, so zero pending orders shows a
                    // bare bell.
                    Box(
                        Modifier
                            .align(Alignment.TopEnd)
                            .size(15.dp)
                            .background(Color(0xFFEF4444), CircleShape),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Caps the label at two characters: 7 pending shows "7", and 12 pending
                        // shows "9+".
                        Text(
                            if (sinAtender > 9) "9+" else sinAtender.toString(),
                            color = Color.White,
                            fontSize = 9.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }
        }
        if (abierto) {
            // IntOffset is in pixels, so the 52dp drop is converted with the current density.
            // Alignment.TopEnd lines the panel up with the right edge of the surrounding Box.
            Popup(
                alignment = Alignment.TopEnd,
                offset = IntOffset(0, with(density) { 52.dp.roundToPx() }),
                onDismissRequest = { abierto = false },
                properties = PopupProperties(focusable = true),
            ) {
                // The state starts at false with target true, so AnimatedVisibility runs the enter
                // animation on first composition. Because it is remembered inside the Popup, which
                // leaves composition when abierto turns false, the animation runs again on every
                // opening.
                val estado = remember { MutableTransitionState(false).apply { targetState = true } }
                AnimatedVisibility(
                    visibleState = estado,
                    enter = fadeIn(tween(160)) + expandVertically(tween(220), expandFrom = Alignment.Top),
                ) {
                    // El panel (pestañas con su conteo y la lista de la pestaña activa) es el de
                    // AvisoPedidoVisibilidad, que cierra el popup al tocar un pedido.
                    AvisoPedidoVisibilidad(pestanaEstado, pedidosEstado, onIrALaVenta, onIrAlPedido, abiertoEstado)
                }
            }
        }
    }
}

/** Mensaje de lista vacía según la pestaña activa (y si no hay nada en ninguna). */
internal fun vacioDe(sinNada: Boolean, estado: EstadoPedido): Int = when {
    // sinNada is checked first, so when nothing exists in any tab the general message wins over
    // the tab-specific ones. With sinNada false and estado COCINA, the result is
    // aviso_pedido_vacio_cocina. Any state other than PENDIENTE or COCINA falls through to the
    // ENVIADO message.
    sinNada -> R.string.aviso_pedido_vacio
    estado == EstadoPedido.PENDIENTE -> R.string.aviso_pedido_vacio_pendientes
    estado == EstadoPedido.COCINA -> R.string.aviso_pedido_vacio_cocina
    else -> R.string.aviso_pedido_vacio_enviados
}

@Composable
internal fun FilaPedidoAvisado(avisado: PedidoAvisado, onClick: () -> Unit) {
    // This when has no else, so it must cover every EstadoPedido value. Adding a new state
    // requires a colour branch here. The chosen colour is reused for the order number and the
    // total.
    val color = when (avisado.estado) {
        EstadoPedido.PENDIENTE -> FiushNaranja
        EstadoPedido.COCINA -> FiushMesaOcupada
        EstadoPedido.ENVIADO -> MaterialTheme.colorScheme.secondary
    }
    // The onClick overload of Surface makes the whole row one tap target. The transparent colour
    // lets the panel background show through.
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        color = Color.Transparent,
    ) {
        Column(Modifier.padding(horizontal = 14.dp, vertical = 10.dp)) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the number all the width the time does not need, so the time
                // stays flush right.
                Text(
                    stringResource(R.string.aviso_pedido_numero, avisado.numero),
                    color = color,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    modifier = Modifier.weight(1f),
                )
                Text(
                    hora(avisado.cuando),
                    color = MaterialTheme.colorScheme.secondary,
                    fontSize = 11.sp,
                )
            }
            // A blank client name, including one made only of spaces, falls back to the
            // aviso_pedido_sin_cliente string.
            Text(
                avisado.cliente.ifBlank { stringResource(R.string.aviso_pedido_sin_cliente) },
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                formatoMoneda(avisado.total),
                color = color,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/**
 * Delegates to Moneda.formatear, so amounts here look the same as wherever else that formatter is
 * used.
 */
private fun formatoMoneda(v: Double): String = Moneda.formatear(v)

/**
 * Formats in 24-hour hours and minutes using the device's default time zone. A timestamp at 14:05
 * local time shows as "14:05", with no date.
 */
private fun hora(epochMillis: Long): String =
    DateFormat.format("HH:mm", Date(epochMillis)).toString()
