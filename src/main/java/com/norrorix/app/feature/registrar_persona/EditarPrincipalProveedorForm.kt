/*
 * Returns a copy of the form with principalProveedor replaced by the stored valor and other fields
 * unchanged.
 */
package com.norrorix.app.feature.registrar_persona

import com.norrorix.app.feature.actualizar_persona.FormPersona

internal class EditarPrincipalProveedorForm(
    private val valor: String
) : Function1<FormPersona, FormPersona> {
    override fun invoke(form: FormPersona): FormPersona =
        form.copy(principalProveedor = valor)
}
