/*
 * Binds one ArticuloResumen to viewModel.agregarArticulo, so a row click adds that exact article
 * without needing arguments.
 */
package com.norrorix.app.feature.detalle_domicilio

import com.norrorix.app.core.network.ArticuloResumen

internal class AgregarArticuloClick(private val viewModel: DetalleDomicilioViewModel, private val articulo: ArticuloResumen) :
    Function0<Unit> {
    override fun invoke() = viewModel.agregarArticulo(articulo)
    }
