/*
 * Lazy list item that draws the tab bar through Pestanas for the given view model.
 */
package com.norrorix.app.feature.crear_recetas

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.norrorix.app.core.network.IngredienteCatalogo
import com.norrorix.app.core.network.ProductoReceta

internal class PestanasItem(
    private val viewModel: CrearRecetasViewModel,
    private val productos: List<ProductoReceta>,
    private val elaborados: List<ProductoReceta>,
    private val ingredientes: List<IngredienteCatalogo>
) {
    @Composable
    fun LazyItemScope.Content() {
        // Only the three list sizes reach Pestanas, so an empty list arrives as zero.
        Pestanas(viewModel, productos.size, elaborados.size, ingredientes.size)
    }
}
