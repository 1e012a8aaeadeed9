package com.norrorix.app.feature.registrar_persona

// EditarCredito (credito)
internal class EditarCredito(
    private val viewModel: RegistrarPersonaViewModel
) : Function1<Boolean, Unit> {
    /**
     * Passes an explicit value; unlike AlternarCredito, repeating it never flips credito.
     */
    override fun invoke(valor: Boolean) {
        viewModel.editar(EditarCreditoForm(valor))
    }
}
