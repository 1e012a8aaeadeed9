package com.norrorix.app.feature.actualizar_articulo

/**
 * Returns a copy of the form with only modo replaced.
 */
class EditarModoForm(
    val valor: String
) : (FormArticulo) -> FormArticulo {
    override fun invoke(form: FormArticulo): FormArticulo {
        return form.copy(modo = valor)
    }
}
