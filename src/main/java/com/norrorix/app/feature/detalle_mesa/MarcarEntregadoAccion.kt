/*
 * Wraps marcarEntregado as a no-argument function object that delegates to the view model.
 */
package com.norrorix.app.feature.detalle_mesa

class MarcarEntregadoAccion(private val viewModel: DetalleMesaViewModel) : () -> Unit { override fun invoke() = viewModel.marcarEntregado() }
