/*
 * Exposes the view model's confirmarMesa as a no-argument function object.
 */
package com.norrorix.app.feature.detalle_mesa

class ConfirmarMesaAccion(private val viewModel: DetalleMesaViewModel) : () -> Unit { override fun invoke() = viewModel.confirmarMesa() }
