/*
 * Pure update returning a copy with credito flipped; applying it twice restores the original.
 */
package com.norrorix.app.feature.actualizar_persona

internal object AlternarCreditoCambio : (FormPersona) -> FormPersona {
    override fun invoke(it: FormPersona) = it.copy(credito = !it.credito)
}
