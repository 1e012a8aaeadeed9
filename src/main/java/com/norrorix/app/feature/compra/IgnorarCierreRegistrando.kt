/*
 * Shared singleton callback whose invoke is empty, so calling it has no effect.
 */
package com.norrorix.app.feature.compra

internal object IgnorarCierreRegistrando : () -> Unit {
    override fun invoke() {}
}
