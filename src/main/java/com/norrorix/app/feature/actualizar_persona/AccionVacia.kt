/*
 * Shared no-op callback; invoking it does nothing and returns Unit.
 */
package com.norrorix.app.feature.actualizar_persona

internal object AccionVacia : () -> Unit {
    override fun invoke() {}
}
