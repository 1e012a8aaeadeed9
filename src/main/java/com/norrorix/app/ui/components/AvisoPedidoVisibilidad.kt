/*
 * Wraps the notified-orders panel in a Surface with 12 dp rounded corners and tonal and shadow
 * elevation. As an extension on AnimatedVisibilityScope it is only callable inside an
 * AnimatedVisibility block, and it passes every state holder and callback unchanged to
 * AvisoPedidoContenido.
 */
package com.norrorix.app.ui.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp

import com.norrorix.app.core.avisos.PedidoAvisado

@Composable
internal fun AnimatedVisibilityScope.AvisoPedidoVisibilidad(
    pestanaActiva: MutableIntState,
    pedidos: State<List<PedidoAvisado>>,
    onIrALaVenta: (Int) -> Unit,
    onIrAlPedido: (Int) -> Unit,
    abierto: MutableState<Boolean>,
) {
    Surface(
        shape = RoundedCornerShape(12.dp),
        tonalElevation = 4.dp,
        shadowElevation = 8.dp,
    ) {
        AvisoPedidoContenido(pestanaActiva, pedidos, onIrALaVenta, onIrAlPedido, abierto)
    }
}
