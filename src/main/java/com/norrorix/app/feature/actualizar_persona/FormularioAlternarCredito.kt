/*
 * Sends editar the shared AlternarCreditoCambio, so credito is inverted rather than set.
 */
package com.norrorix.app.feature.actualizar_persona

internal class FormularioAlternarCredito(private val viewModel: ActualizarPersonaViewModel) : () -> Unit {
    override fun invoke() = viewModel.editar(AlternarCreditoCambio)
}
