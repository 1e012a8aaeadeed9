/*
 * Stateless no-op function value, usable wherever a () -> Unit callback is required.
 */
package com.norrorix.app.feature.detalle_cuenta

object ContenidoCuentaEmptyAction : () -> Unit {
    override fun invoke() = Unit
}
