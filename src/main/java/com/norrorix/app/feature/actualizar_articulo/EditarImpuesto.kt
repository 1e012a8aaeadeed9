package com.norrorix.app.feature.actualizar_articulo

/**
 * Text-field callback: hands the typed value to the impuesto transform.
 */
class FormularioArticulo2_7(
    val viewModel: FichaArticuloViewModel
) : (String) -> Unit {
    override fun invoke(valor: String) {
        viewModel.editar(FormularioArticulo2_7_1(valor))
    }

}
