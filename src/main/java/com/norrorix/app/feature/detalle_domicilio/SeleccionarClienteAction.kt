/*
 * Client picker callback: records the chosen Persona in the view model, then runs
 * onClienteSeleccionado.
 */
package com.norrorix.app.feature.detalle_domicilio

import com.norrorix.app.core.network.Persona

internal class SeleccionarClienteAction(private val viewModel: DetalleDomicilioViewModel, private val onClienteSeleccionado: () -> Unit) :
    Function1<Persona, Unit> {
    override fun invoke(persona: Persona) {
        // The selection is stored before the follow-up callback runs.
        viewModel.seleccionarCliente(persona)
        onClienteSeleccionado()
    }

}
