package com.norrorix.app.feature.actualizar_articulo

/**
 * Text-field callback: hands the typed value to the existencia transform.
 */
class FormularioArticulo2_4(
    val viewModel: FichaArticuloViewModel
) : (String) -> Unit {
    override fun invoke(valor: String) {
        viewModel.editar(FormularioArticulo2_4_1(valor))
    }

}
