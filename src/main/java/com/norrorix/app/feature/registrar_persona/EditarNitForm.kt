package com.norrorix.app.feature.registrar_persona

import com.norrorix.app.feature.actualizar_persona.FormPersona

internal class EditarCampo10Form(
    private val valor: String
) : Function1<FormPersona, FormPersona> {
    /**
     * Only nit is replaced; no format check happens at this point.
     */
    override fun invoke(p1: FormPersona): FormPersona =
        p1.copy(nit = valor)
}
