/*
 * Increment callback: forwards a delta of +1 to onCambiarCantidad.
 */
package com.norrorix.app.feature.detalle_domicilio

internal class AumentarCantidadAction(private val onCambiarCantidad: (Int) -> Unit) : Function0<Unit> {
    override fun invoke() = onCambiarCantidad(1)
}
