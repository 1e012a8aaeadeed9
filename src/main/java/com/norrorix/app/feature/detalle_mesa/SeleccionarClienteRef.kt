/*
 * Wraps seleccionarCliente as a one-argument function object that forwards each Persona unchanged
 * to the view model.
 */
package com.norrorix.app.feature.detalle_mesa

import com.norrorix.app.core.network.Persona

class SeleccionarClienteRef(private val viewModel: DetalleMesaViewModel) : (Persona) -> Unit { override fun invoke(persona: Persona) = viewModel.seleccionarCliente(persona) }
