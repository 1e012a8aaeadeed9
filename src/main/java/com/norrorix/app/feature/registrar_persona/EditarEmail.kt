/*
 * Turns each email string into an EditarEmailForm edit and passes it to viewModel.editar.
 */
package com.norrorix.app.feature.registrar_persona

// EditarEmail (correo)
internal class EditarEmail(
    private val viewModel: RegistrarPersonaViewModel
) : Function1<String, Unit> {
    override fun invoke(valor: String) {
        viewModel.editar(EditarEmailForm(valor))
    }
}
