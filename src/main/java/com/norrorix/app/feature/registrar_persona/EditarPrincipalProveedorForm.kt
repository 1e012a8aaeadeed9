package com.norrorix.app.feature.registrar_persona

import com.norrorix.app.feature.actualizar_persona.FormPersona

internal class EditarCampo9Form(
    private val valor: String
) : Function1<FormPersona, FormPersona> {
    /**
     * Only principalProveedor is replaced; an empty string is stored as given.
     */
    override fun invoke(p1: FormPersona): FormPersona =
        p1.copy(principalProveedor = valor)
}
