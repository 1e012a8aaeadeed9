/*
 * Confirmed-delete handler: closes the confirmation prompt, then asks the view model to delete,
 * passing onVolver through.
 */
package com.norrorix.app.feature.detalle_domicilio

import androidx.compose.runtime.MutableState

internal class EliminarDomicilioAction(private val viewModel: DetalleDomicilioViewModel, private val onVolver: () -> Unit, private val confirmandoEliminar: MutableState<Boolean>) :
    Function0<Unit> {
    override fun invoke() {
        // The prompt flag is cleared before deletion is requested.
        confirmandoEliminar.value = false
        viewModel.eliminarDomicilio(onVolver)
    }
}
