package com.norrorix.app.feature.actualizar_articulo

/**
 * Text-field callback: hands the typed value to the rendimiento transform.
 */
class EditarRendimiento(
    val viewModel: FichaArticuloViewModel
) : (String) -> Unit {
    override fun invoke(valor: String) {
        viewModel.editar(EditarRendimientoForm(valor))
    }

}
