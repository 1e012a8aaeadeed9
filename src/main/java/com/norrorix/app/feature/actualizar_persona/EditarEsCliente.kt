/*
 * Each toggle sends editar an update that assigns the value to esCliente.
 */
package com.norrorix.app.feature.actualizar_persona

internal class EditarEsCliente(private val viewModel: ActualizarPersonaViewModel) : (Boolean) -> Unit {
    override fun invoke(valor: Boolean) = viewModel.editar(EditarEsClienteCambio(valor))
}
