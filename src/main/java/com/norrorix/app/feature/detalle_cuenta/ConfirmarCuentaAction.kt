/*
 * Wraps viewModel.confirmarCuenta as a no-argument function value for UI callbacks.
 */
package com.norrorix.app.feature.detalle_cuenta

class ConfirmarCuentaAction(
    private val viewModel: DetalleCuentaViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.confirmarCuenta()
    }
}
