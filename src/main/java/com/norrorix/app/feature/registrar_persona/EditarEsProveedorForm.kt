package com.norrorix.app.feature.registrar_persona

import com.norrorix.app.feature.actualizar_persona.FormPersona

internal class EditarEsProveedorForm(
    private val valor: Boolean
) : Function1<FormPersona, FormPersona> {
    /**
     * Sets esProveedor to the given value; a repeated call changes nothing more.
     */
    override fun invoke(form: FormPersona): FormPersona = form.copy(esProveedor = valor)
}
