/*
 * Wraps viewModel.agregarArticulo as a one-argument function value, forwarding each received
 * ArticuloResumen unchanged.
 */
package com.norrorix.app.feature.detalle_cuenta

import com.norrorix.app.core.network.ArticuloResumen

class AgregarArticuloAction(
    private val viewModel: DetalleCuentaViewModel,
) : (ArticuloResumen) -> Unit {
    override fun invoke(articulo: ArticuloResumen) {
        viewModel.agregarArticulo(articulo)
    }
}
