/*
 * Wraps SeccionCliente as a lazy-list item, passing the shared view model straight through without
 * adding any state.
 */
package com.norrorix.app.feature.cotizaciones

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class SeccionClienteItem(
    private val viewModel: EditorCotizacionViewModel
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        SeccionCliente(viewModel = viewModel)
    }
}
