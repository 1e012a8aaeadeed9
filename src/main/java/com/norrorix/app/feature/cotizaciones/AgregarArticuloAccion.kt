/*
 * Binds an ArticuloResumen into a no-argument callback that hands it to viewModel.agregar.
 */
package com.norrorix.app.feature.cotizaciones

import com.norrorix.app.core.network.ArticuloResumen

internal class AgregarArticuloAccion(
    private val viewModel: EditorCotizacionViewModel,
    private val articulo: ArticuloResumen
) : () -> Unit {
    override fun invoke() { viewModel.agregar(articulo) }
}
