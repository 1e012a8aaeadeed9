package com.norrorix.app.feature.actualizar_articulo

/**
 * Exact match only: " 1", "01" or "true" all leave activo false.
 */
class EditarActivoForm(
    val valor: String
) : (FormArticulo) -> FormArticulo {
    override fun invoke(form: FormArticulo): FormArticulo {
        // Only the text "1" sets the flag; anything else clears it
        return form.copy(activo = valor == "1")
    }
}
