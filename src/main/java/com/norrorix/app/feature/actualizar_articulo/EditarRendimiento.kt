package com.norrorix.app.feature.actualizar_articulo

/**
 * Text-field callback: hands the typed value to the rendimiento transform.
 */
class FormularioArticulo4_1(
    val viewModel: FichaArticuloViewModel
) : (String) -> Unit {
    override fun invoke(valor: String) {
        viewModel.editar(FormularioArticulo4_1_1(valor))
    }

}
