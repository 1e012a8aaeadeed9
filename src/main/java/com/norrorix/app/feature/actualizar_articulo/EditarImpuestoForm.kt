package com.norrorix.app.feature.actualizar_articulo

/**
 * Returns a copy of the form with only impuesto replaced.
 */
class EditarImpuestoForm(
    val valor: String
) : (FormArticulo) -> FormArticulo {
    override fun invoke(form: FormArticulo): FormArticulo {
        return form.copy(impuesto = valor)
    }
}
