/*
 * Turns the supplier search box into a lazy-list item renderer bound to one view model.
 */
package com.norrorix.app.feature.devolucion_compra

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** Ítem de la lista: buscador de proveedor. */
internal class BuscadorProveedorItem(private val viewModel: DevolucionCompraViewModel) :
    @Composable (LazyItemScope) -> Unit {
    /**
     * The LazyItemScope argument goes unused.
     */
    @Composable
    override fun invoke(scope: LazyItemScope) = BuscadorProveedor(viewModel)
}
