package com.norrorix.app.feature.actualizar_articulo

/**
 * Takes text, not a Boolean; conversion to activo happens in 2_8_1.
 */
class FormularioArticulo2_8(
    val viewModel: FichaArticuloViewModel
) : (String) -> Unit {
    override fun invoke(valor: String) {
        viewModel.editar(FormularioArticulo2_8_1(valor))
    }

}
