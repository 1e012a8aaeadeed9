package com.norrorix.app.feature.actualizar_articulo

/**
 * Boolean callback: hands the value to the mostrarCarta transform unchanged.
 */
class EditarMostrarCarta(
    val viewModel: FichaArticuloViewModel
) : (Boolean) -> Unit {
    override fun invoke(valor: Boolean) {
        viewModel.editar(EditarMostrarCartaForm(valor))
    }
}
