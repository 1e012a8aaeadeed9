/*
 * Binds one recipe product to a callback that hands it to the view model's elegir.
 */
package com.norrorix.app.feature.crear_recetas

import com.norrorix.app.core.network.ProductoReceta

internal class ElegirProductoAccion(
    private val viewModel: CrearRecetasViewModel,
    private val p: ProductoReceta
) : () -> Unit {
    override fun invoke() {
        viewModel.elegir(p)
    }
}
