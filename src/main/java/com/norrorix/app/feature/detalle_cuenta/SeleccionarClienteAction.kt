/*
 * Wraps viewModel.seleccionarCliente as a one-argument function value, forwarding each chosen
 * Persona unchanged.
 */
package com.norrorix.app.feature.detalle_cuenta

import com.norrorix.app.core.network.Persona

class SeleccionarClienteAction(
    private val viewModel: DetalleCuentaViewModel,
) : (Persona) -> Unit {
    override fun invoke(cliente: Persona) {
        viewModel.seleccionarCliente(cliente)
    }
}
