/*
 * Returns a copy of the form with credito negated, so applying it twice gives back the original
 * value.
 */
package com.norrorix.app.feature.registrar_persona

import com.norrorix.app.feature.actualizar_persona.FormPersona

internal object AlternarCreditoForm : Function1<FormPersona, FormPersona> {
    override fun invoke(form: FormPersona): FormPersona = form.copy(credito = !form.credito)
}
