/*
 * Draws a 300 dp wide panel of notified orders: a title, a tab row, and below it either an
 * empty-state message or a scrollable list of the orders whose estado matches the active tab. The
 * active tab index is read from pestanaActiva and looks up an entry of PestanasAvisoPedido, whose
 * first element is compared with each order's estado. ContenidoPestanas and ContenidoListaPedidos
 * draw the tabs and rows from the same state holders, so changes to the tab or order list
 * recompose this panel.
 */
package com.norrorix.app.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.norrorix.app.R
import com.norrorix.app.core.avisos.PedidoAvisado

@Composable
internal fun AvisoPedidoContenido(
    pestanaActiva: MutableIntState,
    pedidos: State<List<PedidoAvisado>>,
    onIrALaVenta: (Int) -> Unit,
    onIrAlPedido: (Int) -> Unit,
    abierto: MutableState<Boolean>,
) {
    Column(modifier = Modifier.width(300.dp)) {
        Text(
            text = stringResource(R.string.aviso_pedido_titulo),
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            style = MaterialTheme.typography.titleMedium,
        )

        TabRow(
            selectedTabIndex = pestanaActivaValor(pestanaActiva),
            modifier = Modifier.height(48.dp),
        ) {
            AvisoPedidoPestanas(pedidos, pestanaActiva)
        }

        // Solo los pedidos cuyo estado corresponde a la pestaña activa
        val pestana = PestanasAvisoPedido[pestanaActivaValor(pestanaActiva)]
        val filtrados = pedidosValor(pedidos).filter { it.estado == pestana.first }

        if (filtrados.isEmpty()) {
            Text(
                text = stringResource(vacioDe(pedidosValor(pedidos).isEmpty(), pestana.first)),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(24.dp),
                color = MaterialTheme.colorScheme.secondary,
                style = MaterialTheme.typography.bodySmall,
            )
        } else {
            // The 320 dp height cap makes long lists scroll inside the panel rather than stretch
            // it.
            LazyColumn(modifier = Modifier.heightIn(max = 320.dp)) {
                AvisoPedidoLista(filtrados, onIrALaVenta, onIrAlPedido, abierto)
            }
        }
    }
}

/**
 * Reading intValue inside a composable subscribes the caller to recomposition when the tab
 * changes.
 */
private fun pestanaActivaValor(pestanaActiva: MutableIntState): Int = pestanaActiva.intValue

private fun pedidosValor(pedidos: State<List<PedidoAvisado>>): List<PedidoAvisado> = pedidos.value

/**
 * ContenidoPestanas returns a composable lambda, which is invoked here straight away.
 */
@Composable
private fun AvisoPedidoPestanas(pedidos: State<List<PedidoAvisado>>, pestanaActiva: MutableIntState) =
    ContenidoPestanas(pedidos, pestanaActiva)()

/**
 * A null ventaId is dropped and a non-null one is passed to onIrALaVenta; the resulting list
 * builder is then applied to this scope.
 */
private fun LazyListScope.AvisoPedidoLista(
    visibles: List<PedidoAvisado>,
    onIrALaVenta: (Int) -> Unit,
    onIrAlPedido: (Int) -> Unit,
    abierto: MutableState<Boolean>,
) = ContenidoListaPedidos(visibles, { ventaId -> ventaId?.let(onIrALaVenta) }, onIrAlPedido, abierto)(this)
