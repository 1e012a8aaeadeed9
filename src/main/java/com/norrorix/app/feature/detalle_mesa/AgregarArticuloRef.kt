/*
 * Wraps agregarArticulo as a one-argument function object that passes each ArticuloResumen
 * straight to the view model.
 */
package com.norrorix.app.feature.detalle_mesa

import com.norrorix.app.core.network.ArticuloResumen

class AgregarArticuloRef(private val viewModel: DetalleMesaViewModel) : (ArticuloResumen) -> Unit { override fun invoke(articulo: ArticuloResumen) = viewModel.agregarArticulo(articulo) }
