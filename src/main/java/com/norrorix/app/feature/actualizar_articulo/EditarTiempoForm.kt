package com.norrorix.app.feature.actualizar_articulo

/**
 * Returns a copy of the form with only tiempo replaced.
 */
class FormularioArticulo4_2_1(
    val valor: String
) : (FormArticulo) -> FormArticulo {
    override fun invoke(editar: FormArticulo): FormArticulo {
        return editar.copy(tiempo = valor)
    }
}
