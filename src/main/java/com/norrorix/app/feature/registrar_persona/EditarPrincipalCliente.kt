/*
 * Wraps each principalCliente string in EditarPrincipalClienteForm and passes it to
 * viewModel.editar; the class is private to this file.
 */
package com.norrorix.app.feature.registrar_persona

// EditarPrincipalCliente (principal_cliente)
private class EditarPrincipalCliente(
    private val viewModel: RegistrarPersonaViewModel
) : Function1<String, Unit> {
    override fun invoke(valor: String) {
        viewModel.editar(EditarPrincipalClienteForm(valor))
    }
}
