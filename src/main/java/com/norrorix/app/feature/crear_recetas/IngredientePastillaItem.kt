/*
 * Renders each catalog ingredient of a lazy list as a PastillaIngrediente. The pastilla is flagged
 * when the ingredient's id is in usados and carries an add action bound to that ingredient and the
 * viewModel.
 */
package com.norrorix.app.feature.crear_recetas

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.norrorix.app.core.network.IngredienteCatalogo

internal class IngredientePastillaItem(
    private val items: List<IngredienteCatalogo>,
    private val usados: Set<Int>,
    private val viewModel: CrearRecetasViewModel,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val catalogo = items[index]
        // Membership in usados only sets the flag. The add action is still built for every
        // ingredient.
        PastillaIngrediente(
            catalogo,
            catalogo.id in usados,
            AgregarIngredienteAccion(viewModel, catalogo),
        )
    }
}
