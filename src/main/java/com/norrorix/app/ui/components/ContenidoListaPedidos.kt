package com.norrorix.app.ui.components

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.MutableState

import com.norrorix.app.core.avisos.EstadoPedido
import com.norrorix.app.core.avisos.PedidoAvisado
import com.norrorix.app.core.network.Permisos

/**
 * Los items de la lista de avisos: una fila tocable (que lleva a la venta si el pedido ya se envió, o
 * al pedido en otro caso), cada una con su [HorizontalDivider].
 */
internal class ContenidoListaPedidos(
    private val visibles: List<PedidoAvisado>,
    private val onIrALaVenta: (Int?) -> Unit,
    private val onIrAlPedido: (Int) -> Unit,
    private val abierto: MutableState<Boolean>,
) : (LazyListScope) -> Unit {
    override fun invoke(extensionLazyListScope: LazyListScope) {
        // Items are keyed by pedido id, so ids must be unique within visibles or the lazy list
        // throws.
        extensionLazyListScope.items(
            count = visibles.size,
            key = { indice -> visibles[indice].id },
            contentType = { null },
        ) { indice ->
            val pedido = visibles[indice]
            // A tap always closes the panel first, even when no navigation follows.
            FilaPedidoAvisado(
                avisado = pedido,
                onClick = {
                    abierto.value = false
                    if (pedido.estado == EstadoPedido.ENVIADO) {
                        // Solo se va a la venta con permiso para ver el reporte de ventas.
                        if (Permisos.puede("reporte_ventas_ver")) {
                            // ventaId may be null and is passed on unchanged.
                            onIrALaVenta(pedido.ventaId)
                        }
                    } else {
                        // Any state other than ENVIADO opens the order itself, with no permission
                        // check.
                        onIrAlPedido(pedido.id)
                    }
                },
            )
            HorizontalDivider(
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.06f),
            )
        }
    }
}
