package com.norrorix.app.feature.registrar_persona

import com.norrorix.app.feature.actualizar_persona.FormPersona

internal class EditarCampo8Form(
    private val valor: String
) : Function1<FormPersona, FormPersona> {
    /**
     * Only principalCliente is replaced; the text is not trimmed or checked.
     */
    override fun invoke(p1: FormPersona): FormPersona =
        p1.copy(principalCliente = valor)
}
