/*
 * Returns a copy of the form with principalCliente set to valor and other fields kept as they
 * were.
 */
package com.norrorix.app.feature.registrar_persona

import com.norrorix.app.feature.actualizar_persona.FormPersona

internal class EditarPrincipalClienteForm(
    private val valor: String
) : Function1<FormPersona, FormPersona> {
    override fun invoke(form: FormPersona): FormPersona =
        form.copy(principalCliente = valor)
}
