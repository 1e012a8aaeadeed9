/*
 * Singleton empty callback; invoking it has no effect and returns Unit.
 */
package com.norrorix.app.feature.detalle_domicilio

internal object DetalleDomicilioNoOp : Function0<Unit> {
    override fun invoke() = Unit
}
