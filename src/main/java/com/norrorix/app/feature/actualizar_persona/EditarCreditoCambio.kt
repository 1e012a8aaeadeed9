/*
 * Pure update returning a copy with only credito replaced by valor.
 */
package com.norrorix.app.feature.actualizar_persona

internal class EditarCreditoCambio(private val valor: Boolean) : (FormPersona) -> FormPersona {
    override fun invoke(it: FormPersona) = it.copy(credito = valor)
}
