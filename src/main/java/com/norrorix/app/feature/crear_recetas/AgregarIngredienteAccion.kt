/*
 * Wraps one catalog ingredient as a no-argument callback that passes it to the view model's
 * agregar.
 */
package com.norrorix.app.feature.crear_recetas

import com.norrorix.app.core.network.IngredienteCatalogo

internal class AgregarIngredienteAccion(
    private val viewModel: CrearRecetasViewModel,
    private val ing: IngredienteCatalogo
) : () -> Unit {
    override fun invoke() {
        viewModel.agregar(ing)
    }
}
