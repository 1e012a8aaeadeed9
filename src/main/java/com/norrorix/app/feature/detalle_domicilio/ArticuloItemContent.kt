/*
 * Draws one search-result row: a faint divider above every row but the first, then a
 * FilaResultadoArticulo whose click adds that article through the view model.
 */
package com.norrorix.app.feature.detalle_domicilio

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import com.norrorix.app.core.network.ArticuloResumen
import com.norrorix.app.ui.components.carrito.FilaResultadoArticulo

internal class ArticuloItemContent(private val items: List<ArticuloResumen>, private val viewModel: DetalleDomicilioViewModel) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val resumen = items[i]
        // Index 0 skips the divider so the list has no leading line; with three rows, dividers
        // appear above rows 1 and 2.
        if (i > 0) {
            HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.2f))
        }
        FilaResultadoArticulo(resumen = resumen, onClick = AgregarArticuloClick(viewModel, resumen))

    }

}
