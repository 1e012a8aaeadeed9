package com.norrorix.app.feature.actualizar_articulo

/**
 * Returns a copy of the form with only lugar replaced.
 */
class EditarLugarForm(
    val valor: String
) : (FormArticulo) -> FormArticulo {
    override fun invoke(form: FormArticulo): FormArticulo {
        return form.copy(lugar = valor)
    }
}
