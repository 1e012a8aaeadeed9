package com.norrorix.app.feature.actualizar_articulo

/**
 * Text-field callback: hands the typed value to the existenciaMinima transform.
 */
class FormularioArticulo2_5(
    val viewModel: FichaArticuloViewModel
) : (String) -> Unit {
    override fun invoke(valor: String) {
        viewModel.editar(FormularioArticulo2_5_1(valor))
    }

}
