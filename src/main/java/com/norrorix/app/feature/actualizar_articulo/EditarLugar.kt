package com.norrorix.app.feature.actualizar_articulo

/**
 * Text-field callback: hands the typed value to the lugar transform.
 */
class EditarLugar(
    val viewModel: FichaArticuloViewModel
) : (String) -> Unit {
    override fun invoke(valor: String) {
        viewModel.editar(EditarLugarForm(valor))
    }

}
