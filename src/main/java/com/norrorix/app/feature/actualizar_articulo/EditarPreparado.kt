package com.norrorix.app.feature.actualizar_articulo

/**
 * Boolean callback, so preparado needs no text conversion, unlike activo.
 */
class FormularioArticulo2_9(
    val viewModel: FichaArticuloViewModel
) : (Boolean) -> Unit {
    override fun invoke(valor: Boolean) {
        viewModel.editar(FormularioArticulo2_9_1(valor))
    }
}
