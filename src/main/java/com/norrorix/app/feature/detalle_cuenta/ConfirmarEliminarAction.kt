/*
 * Raises one of two shared flags when deletion is requested, chosen by
 * viewModel.tieneArticulosConfirmados.
 */
package com.norrorix.app.feature.detalle_cuenta

import androidx.compose.runtime.MutableState

class ConfirmarEliminarAction(
    private val viewModel: DetalleCuentaViewModel,
    private val eliminarBloqueado: MutableState<Boolean>,
    private val confirmandoEliminar: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // True sets eliminarBloqueado instead of confirmandoEliminar, so exactly one flag is set
        // per call, and neither flag is ever cleared here.
        if (viewModel.tieneArticulosConfirmados) {
            eliminarBloqueado.value = true
        } else {
            confirmandoEliminar.value = true
        }
    }
}
