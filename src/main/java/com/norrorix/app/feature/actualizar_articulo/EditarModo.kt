package com.norrorix.app.feature.actualizar_articulo

/**
 * Text-field callback: hands the typed value to the modo transform.
 */
class FormularioArticulo4_4(
    val viewModel: FichaArticuloViewModel
) : (String) -> Unit {
    override fun invoke(valor: String) {
        viewModel.editar(FormularioArticulo4_4_1(valor))
    }

}
