/*
 * A shared no-argument callback that does nothing when invoked.
 */
package com.norrorix.app.feature.devolucion_compra

/** Sin acción. */
internal object SinAccion : () -> Unit {
    override fun invoke() {}
}
