/*
 * Shared no-op callback for places that need a () -> Unit that does nothing.
 */
package com.norrorix.app.feature.gastos

object GastosScreenEmptyAction : () -> Unit {
    override fun invoke() {
    }
}
