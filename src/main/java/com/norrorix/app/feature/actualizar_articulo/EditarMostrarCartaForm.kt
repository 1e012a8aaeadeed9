package com.norrorix.app.feature.actualizar_articulo

/**
 * Returns a copy of the form with only mostrarCarta replaced.
 */
class EditarMostrarCartaForm(
    val valor: Boolean
) : (FormArticulo) -> FormArticulo {
    override fun invoke(form: FormArticulo): FormArticulo {
        return form.copy(mostrarCarta = valor)
    }
}
