/*
 * Each switch change sends editar an update that assigns the value to credito.
 */
package com.norrorix.app.feature.actualizar_persona

internal class EditarCredito(private val viewModel: ActualizarPersonaViewModel) : (Boolean) -> Unit {
    override fun invoke(valor: Boolean) = viewModel.editar(EditarCreditoCambio(valor))
}
