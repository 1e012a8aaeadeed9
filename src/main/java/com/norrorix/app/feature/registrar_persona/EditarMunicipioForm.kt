/*
 * Returns a copy of the form with only municipio replaced by the stored valor.
 */
package com.norrorix.app.feature.registrar_persona

import com.norrorix.app.feature.actualizar_persona.FormPersona

internal class EditarMunicipioForm(
    private val valor: String
) : Function1<FormPersona, FormPersona> {
    override fun invoke(form: FormPersona): FormPersona =
        form.copy(municipio = valor)
}
