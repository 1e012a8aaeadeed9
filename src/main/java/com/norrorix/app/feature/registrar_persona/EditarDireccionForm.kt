package com.norrorix.app.feature.registrar_persona

import com.norrorix.app.feature.actualizar_persona.FormPersona

internal class EditarCampo7Form(
    private val valor: String
) : Function1<FormPersona, FormPersona> {
    /**
     * Only direccion is replaced; an empty string is stored as given.
     */
    override fun invoke(p1: FormPersona): FormPersona =
        p1.copy(direccion = valor)
}
