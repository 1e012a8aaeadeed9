/*
 * Each call hands viewModel.editar the toggling edit AlternarCreditoForm, with no value of its
 * own.
 */
package com.norrorix.app.feature.registrar_persona

// AlternarCredito (credito)
internal class AlternarCredito(
    private val viewModel: RegistrarPersonaViewModel
) : Function0<Unit> {
    override fun invoke() {
        viewModel.editar(AlternarCreditoForm)
    }
}
