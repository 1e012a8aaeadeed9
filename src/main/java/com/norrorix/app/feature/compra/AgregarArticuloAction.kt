/*
 * Wraps adding one article to viewModel as a reusable no-argument callback.
 */
package com.norrorix.app.feature.compra

import com.norrorix.app.core.network.ArticuloComprable

internal class AgregarArticuloAction(
    private val viewModel: CompraViewModel,
    private val articulo: ArticuloComprable,
) : () -> Unit {
    override fun invoke() = viewModel.agregar(articulo)
}
