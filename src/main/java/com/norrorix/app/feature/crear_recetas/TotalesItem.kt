/*
 * Lazy list item content that renders Totales for the view model passed in.
 */
package com.norrorix.app.feature.crear_recetas

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class TotalesItem(private val viewModel: CrearRecetasViewModel) {
    @Composable
    fun LazyItemScope.Content() {
        Totales(viewModel)
    }
}
