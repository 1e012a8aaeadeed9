/*
 * Builds the tab row of the order-notice list, one tab per entry of PestanasAvisoPedido in its
 * order. The selection lives in the shared pestanaActiva as a tab index. Tapping a tab writes its
 * index there.
 */
package com.norrorix.app.ui.components

import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp

import com.norrorix.app.core.avisos.PedidoAvisado

/** Fila de pestañas: una por estado, con la etiqueta seguida del conteo cuando hay pedidos. */
internal class ContenidoPestanas(
    private val pedidos: State<List<PedidoAvisado>>,
    private val pestanaActiva: MutableIntState,
) : @Composable () -> Unit {
    @Composable override fun invoke() {
        for ((indice, pestana) in PestanasAvisoPedido.withIndex()) {
            val (estado, etiqueta) = pestana
            // Reading pedidos.value here makes the tabs recompose when the list changes. Three
            // orders in this state show the label followed by " 3". Zero shows the label alone.
            val cuantos = pedidos.value.count { it.estado == estado }
            val seleccionada = pestanaActiva.intValue == indice
            // Keyed on the index, so Tab receives the same click lambda across recompositions.
            val alPulsar = remember(indice) { { pestanaActiva.intValue = indice } }
            Tab(
                selected = seleccionada,
                onClick = alPulsar,
                text = {
                    val texto = if (cuantos > 0) "${stringResource(etiqueta)} $cuantos"
                    else stringResource(etiqueta)
                    Text(texto, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                },
            )
        }
    }
}
