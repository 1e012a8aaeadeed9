/*
 * Draws the entrega at a list index with FilaConDomiciliario, in the shape of a lazy list's
 * per-index item content.
 */
package com.norrorix.app.feature.domicilios

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.norrorix.app.core.network.Entrega

// Contenido de cada item de la lista de entregas.
class FilaEntregaItems(
    private val items: List<Entrega>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope, index: Int) {
        // An index outside items throws here.
        val entrega = items[index]
        FilaConDomiciliario(entrega = entrega)
    }
}
