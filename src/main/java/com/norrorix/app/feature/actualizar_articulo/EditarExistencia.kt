package com.norrorix.app.feature.actualizar_articulo

/**
 * Text-field callback: hands the typed value to the existencia transform.
 */
class EditarExistencia(
    val viewModel: FichaArticuloViewModel
) : (String) -> Unit {
    override fun invoke(valor: String) {
        viewModel.editar(EditarExistenciaForm(valor))
    }

}
