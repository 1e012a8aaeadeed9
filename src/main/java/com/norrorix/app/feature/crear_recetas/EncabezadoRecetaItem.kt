/*
 * Lazy list item content that renders EncabezadoReceta for the view model held at construction.
 */
package com.norrorix.app.feature.crear_recetas

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class EncabezadoRecetaItem(private val viewModel: CrearRecetasViewModel) {
    @Composable
    fun LazyItemScope.Content() {
        EncabezadoReceta(viewModel)
    }
}
