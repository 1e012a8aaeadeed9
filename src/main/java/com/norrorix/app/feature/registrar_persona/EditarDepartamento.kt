/*
 * Wraps each departamento string in EditarDepartamentoForm and hands it to viewModel.editar; the
 * class is private to this file.
 */
package com.norrorix.app.feature.registrar_persona

// EditarDepartamento (departamento)
private class EditarDepartamento(
    private val viewModel: RegistrarPersonaViewModel
) : Function1<String, Unit> {
    override fun invoke(valor: String) {
        viewModel.editar(EditarDepartamentoForm(valor))
    }
}
