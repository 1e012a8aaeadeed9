package com.norrorix.app.feature.actualizar_articulo

/**
 * Text-field callback: hands the typed value to the lugar transform.
 */
class FormularioArticulo2_6(
    val viewModel: FichaArticuloViewModel
) : (String) -> Unit {
    override fun invoke(valor: String) {
        viewModel.editar(FormularioArticulo2_6_1(valor))
    }

}
