/*
 * Adapts viewModel.abrirCobro into a no-argument callback for click handlers.
 */
package com.norrorix.app.feature.detalle_domicilio

internal class AbrirCobroAction(private val viewModel: DetalleDomicilioViewModel) : Function0<Unit>{
    override fun invoke() = viewModel.abrirCobro()
}
