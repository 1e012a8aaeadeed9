package com.norrorix.app.feature.registrar_persona

import com.norrorix.app.feature.actualizar_persona.FormPersona

internal class EditarNitForm(
    private val valor: String
) : Function1<FormPersona, FormPersona> {
    /**
     * Only nit is replaced; no format check happens at this point.
     */
    override fun invoke(form: FormPersona): FormPersona =
        form.copy(nit = valor)
}
