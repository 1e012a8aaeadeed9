/*
 * Returns a copy of the form with credito set to the stored valor and other fields unchanged.
 */
package com.norrorix.app.feature.registrar_persona

import com.norrorix.app.feature.actualizar_persona.FormPersona

internal class EditarCreditoForm(
    private val valor: Boolean
) : Function1<FormPersona, FormPersona> {
    override fun invoke(form: FormPersona): FormPersona = form.copy(credito = valor)
}
