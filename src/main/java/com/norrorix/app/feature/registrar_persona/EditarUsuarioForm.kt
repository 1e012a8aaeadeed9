/*
 * Sets usuario to the stored flag on a copy of the form, so repeated calls give the same result.
 */
package com.norrorix.app.feature.registrar_persona

import com.norrorix.app.feature.actualizar_persona.FormPersona

internal class EditarUsuarioForm(
    private val valor: Boolean
) : Function1<FormPersona, FormPersona> {
    override fun invoke(form: FormPersona): FormPersona = form.copy(usuario = valor)
}
