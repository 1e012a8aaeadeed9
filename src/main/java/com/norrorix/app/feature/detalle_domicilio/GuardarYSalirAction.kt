/*
 * Click callback that calls viewModel.guardarYSalir, handing it onVolver.
 */
package com.norrorix.app.feature.detalle_domicilio

internal class GuardarYSalirAction(private val viewModel: DetalleDomicilioViewModel, private val onVolver: () -> Unit) :
    Function0<Unit> {
    override fun invoke() = viewModel.guardarYSalir(onVolver)
}
