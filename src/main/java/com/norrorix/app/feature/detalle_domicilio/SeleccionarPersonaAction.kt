/*
 * Binds one Persona to onSeleccionar, giving a row a no-argument click callback.
 */
package com.norrorix.app.feature.detalle_domicilio

import com.norrorix.app.core.network.Persona

internal class SeleccionarPersonaAction(private val onSeleccionar: (Persona) -> Unit, private val persona: Persona) :
    Function0<Unit> {
    override fun invoke() = onSeleccionar(persona)
}
