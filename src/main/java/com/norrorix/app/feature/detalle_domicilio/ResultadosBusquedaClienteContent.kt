/*
 * Fills a lazy list with one row per person from a client search, separated by faint dividers, and
 * passes a tapped row's person to the caller's selection callback.
 */
package com.norrorix.app.feature.detalle_domicilio

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme

import com.norrorix.app.core.network.Persona
import com.norrorix.app.ui.components.carrito.FilaResultadoCliente

/** Sin tipo de contenido propio: solo se accede al elemento del índice. */
private class ResultadosItemContentType(
    private val items: List<Persona>,
) : (Int) -> Any? {
    /**
     * Indexing items throws for an out-of-range index, and returning null gives every row the same
     * content type.
     */
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}

internal class ResultadosBusquedaClienteContent(
    private val resultados: List<Persona>,
    private val onSeleccionar: (Persona) -> Unit,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        lazyColumn.items(
            count = resultados.size,
            key = null,
            contentType = ResultadosItemContentType(resultados),
            itemContent = { index ->
                val persona = resultados[index]
                if (index > 0) {
                    // Only rows after the first get a divider above them, so three results show
                    // two dividers.
                    HorizontalDivider(
                        color = MaterialTheme.colorScheme.outline.copy(alpha = 0.2f),
                    )
                }
                FilaResultadoCliente(persona, { onSeleccionar(persona) })
            },
        )
    }
}
