package com.norrorix.app.feature.actualizar_articulo

/**
 * Returns a copy of the form with only equipo replaced.
 */
class EditarEquipoForm(
    val valor: String
) : (FormArticulo) -> FormArticulo {
    override fun invoke(form: FormArticulo): FormArticulo {
        return form.copy(equipo = valor)
    }
}
