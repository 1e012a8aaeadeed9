/*
 * Lets a lazy-list item scope render BuscadorProveedor bound to the held view model.
 */
package com.norrorix.app.feature.compra

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class BuscadorProveedorItem(
    private val viewModel: CompraViewModel,
) {
    @Composable
    operator fun LazyItemScope.invoke() = BuscadorProveedor(viewModel)
}
