/*
 * Builds one row of the domicilios list for an index, and its shape matches a lazy list's
 * per-index item content. It reads the summary at that index and asks the view model whether the
 * domicilio was taken and which entrega it has. It then draws the row, an optional entrega strip
 * and a divider. Every index asked for must lie inside items.
 */
package com.norrorix.app.feature.domicilios

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.norrorix.app.core.network.DomicilioResumen
import com.norrorix.app.ui.components.FranjaEntrega

class FilaDomicilioItems(
    private val items: List<DomicilioResumen>,
    private val viewModel: DomiciliosViewModel,
    private val onAbrirDomicilio: (Int) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope, index: Int) {
            val d = items[index]
            // True when this domicilio's id is in viewModel.tomados.
            val esMio = d.id in viewModel.tomados
            // May be null, as the check below shows.
            val entrega = viewModel.entregas[d.id]
            // True for even indexes, e.g. 0 and 2, and false for 1; it is passed as esPar.
            val impar = index % 2 == 0
            FilaDomicilio(
                resumen = d,
                yaFueTomado = esMio,
                esPar = impar,
                onClick = remember(onAbrirDomicilio, d) { AbrirDomicilioAccion(onAbrirDomicilio, d) },
            )
            // The strip appears if any one of the three holds: an entrega exists, the summary has
            // confirmed entries, or the domicilio was taken.
            if (entrega != null || d.tieneConfirmados || esMio) {
                FranjaEntrega(
                    entrega = entrega,
                    domicilioId = d.id,
                    numero = d.numero,
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(
                            MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.25f)
                        )
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                )
            }
            // Faint line drawn after every row, with or without the strip.
            HorizontalDivider(
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.06f),
            )
    }
}
