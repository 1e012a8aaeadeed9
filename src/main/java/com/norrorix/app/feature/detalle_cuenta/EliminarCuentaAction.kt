/*
 * Clears confirmandoEliminar before calling viewModel.eliminarCuenta, passing onVolver through
 * untouched for the view model to use.
 */
package com.norrorix.app.feature.detalle_cuenta

import androidx.compose.runtime.MutableState

class EliminarCuentaAction(
    private val viewModel: DetalleCuentaViewModel,
    private val onVolver: () -> Unit,
    private val confirmandoEliminar: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        confirmandoEliminar.value = false
        viewModel.eliminarCuenta(onVolver)
    }
}
