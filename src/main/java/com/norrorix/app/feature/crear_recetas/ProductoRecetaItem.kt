/*
 * Renders each product of a lazy list as a PastillaProducto. The pastilla is marked when the
 * product's id matches activo's id and carries a choose action bound to that product.
 */
package com.norrorix.app.feature.crear_recetas

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.norrorix.app.core.network.ProductoReceta

internal class ProductoRecetaItem(
    private val items: List<ProductoReceta>,
    private val activo: ProductoReceta?,
    private val viewModel: CrearRecetasViewModel,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val receta = items[index]
        // When activo is null, activo?.id is null, which never equals a non-null receta id.
        PastillaProducto(
            receta,
            activo?.id == receta.id,
            ElegirProductoAccion(viewModel, receta),
        )
    }
}
