package com.norrorix.app.feature.actualizar_articulo

/**
 * Sets merma through an inline lambda instead of a named transform class.
 */
class EditarMerma(
    val viewModel: FichaArticuloViewModel
) : (String) -> Unit {
    override fun invoke(valor: String) {
        viewModel.editar { articulo ->
            articulo.copy(merma = valor)
        }
    }

}
