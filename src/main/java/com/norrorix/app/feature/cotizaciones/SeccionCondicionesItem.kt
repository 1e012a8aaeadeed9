/*
 * Wraps SeccionCondiciones as a lazy-list item, handing it the shared view model and nothing else.
 */
package com.norrorix.app.feature.cotizaciones

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class SeccionCondicionesItem(
    private val viewModel: EditorCotizacionViewModel
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        SeccionCondiciones(viewModel = viewModel)
    }
}
