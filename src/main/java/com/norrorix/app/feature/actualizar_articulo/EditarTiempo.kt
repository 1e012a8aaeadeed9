package com.norrorix.app.feature.actualizar_articulo

/**
 * Text-field callback: hands the typed value to the tiempo transform.
 */
class EditarTiempo(
    val viewModel: FichaArticuloViewModel
) : (String) -> Unit {
    override fun invoke(valor: String) {
        viewModel.editar(EditarTiempoForm(valor))
    }

}
