package com.norrorix.app.feature.actualizar_articulo

/**
 * Boolean callback, so preparado needs no text conversion, unlike activo.
 */
class EditarPreparado(
    val viewModel: FichaArticuloViewModel
) : (Boolean) -> Unit {
    override fun invoke(valor: Boolean) {
        viewModel.editar(EditarPreparadoForm(valor))
    }
}
