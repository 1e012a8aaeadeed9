/*
 * Wraps viewModel.abrirCobro as a no-argument function value for UI callbacks.
 */
package com.norrorix.app.feature.detalle_cuenta

class AbrirCobroAction(
    private val viewModel: DetalleCuentaViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.abrirCobro()
    }
}
