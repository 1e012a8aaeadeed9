package com.norrorix.app.feature.actualizar_articulo

/**
 * Text-field callback: hands the typed value to the tiempo transform.
 */
class FormularioArticulo4_2(
    val viewModel: FichaArticuloViewModel
) : (String) -> Unit {
    override fun invoke(valor: String) {
        viewModel.editar(FormularioArticulo4_2_1(valor))
    }

}
