/*
 * Singleton no-op function value: invoking it does nothing and returns Unit.
 */
package com.norrorix.app.feature.detalle_cuenta

object DetalleCuentaEmptyAction : () -> Unit {
    override fun invoke() = Unit
}
