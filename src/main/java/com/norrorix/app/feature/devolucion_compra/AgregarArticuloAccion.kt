/*
 * Binds one article to a no-argument callback that forwards it to the view model's agregar.
 */
package com.norrorix.app.feature.devolucion_compra

import com.norrorix.app.core.network.ArticuloComprable

/** Agrega el artículo elegido. */
internal class AgregarArticuloAccion(
    private val viewModel: DevolucionCompraViewModel,
    private val articulo: ArticuloComprable,
) : () -> Unit {
    override fun invoke() = viewModel.agregar(articulo)
}
