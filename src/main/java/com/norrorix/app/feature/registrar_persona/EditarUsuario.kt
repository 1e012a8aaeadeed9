/*
 * Passes each usuario flag to viewModel.editar inside an EditarUsuarioForm; the class is private
 * to this file.
 */
package com.norrorix.app.feature.registrar_persona

// EditarUsuario (usuario)
private class EditarUsuario(
    private val viewModel: RegistrarPersonaViewModel
) : Function1<Boolean, Unit> {
    override fun invoke(valor: Boolean) {
        viewModel.editar(EditarUsuarioForm(valor))
    }
}
