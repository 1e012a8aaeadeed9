/*
 * Hands each nit string to viewModel.editar inside a new EditarNitForm, without checking it.
 */
package com.norrorix.app.feature.registrar_persona

// EditarNit (documento)
internal class EditarNit(
    private val viewModel: RegistrarPersonaViewModel
) : Function1<String, Unit> {
    override fun invoke(valor: String) {
        viewModel.editar(EditarNitForm(valor))
    }
}
