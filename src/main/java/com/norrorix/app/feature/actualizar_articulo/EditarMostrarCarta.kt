package com.norrorix.app.feature.actualizar_articulo

/**
 * Boolean callback: hands the value to the mostrarCarta transform unchanged.
 */
class FormularioArticulo5_1(
    val viewModel: FichaArticuloViewModel
) : (Boolean) -> Unit {
    override fun invoke(valor: Boolean) {
        viewModel.editar(FormularioArticulo5_1_1(valor))
    }
}
