package com.norrorix.app.feature.actualizar_articulo

/**
 * Text-field callback: hands the typed value to the equipo transform.
 */
class FormularioArticulo4_3(
    val viewModel: FichaArticuloViewModel
) : (String) -> Unit {
    override fun invoke(valor: String) {
        viewModel.editar(FormularioArticulo4_3_1(valor))
    }

}
