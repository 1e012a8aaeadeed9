/*
 * Fills a LazyColumn with the view model's article search results, one ArticuloItemContent row per
 * entry.
 */
package com.norrorix.app.feature.detalle_domicilio

import androidx.compose.foundation.lazy.LazyListScope

internal class ResultadosArticuloList(private val viewModel: DetalleDomicilioViewModel):Function1<LazyListScope, Unit> {
    override fun invoke(lazyColumn: LazyListScope) {
        // Lista plana: todos los artículos del resultado
    val resultados = viewModel.resultadosBusquedaArticulo

        // With key = null rows are keyed by position; the list is read once, so every index stays
        // within its size.
        lazyColumn.items(
            count = resultados.size,
            key = null,
            contentType = ArticuloContentType(resultados),
            itemContent = { i -> ArticuloItemContent(resultados,viewModel)(this, i) }
        )
    }
}
