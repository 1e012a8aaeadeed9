package com.norrorix.app.feature.actualizar_articulo

/**
 * Takes text, not a Boolean; conversion to activo happens in EditarActivoForm.
 */
class EditarActivo(
    val viewModel: FichaArticuloViewModel
) : (String) -> Unit {
    override fun invoke(valor: String) {
        viewModel.editar(EditarActivoForm(valor))
    }

}
