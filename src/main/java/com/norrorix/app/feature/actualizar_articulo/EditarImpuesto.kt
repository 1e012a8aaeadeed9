package com.norrorix.app.feature.actualizar_articulo

/**
 * Text-field callback: hands the typed value to the impuesto transform.
 */
class EditarImpuesto(
    val viewModel: FichaArticuloViewModel
) : (String) -> Unit {
    override fun invoke(valor: String) {
        viewModel.editar(EditarImpuestoForm(valor))
    }

}
