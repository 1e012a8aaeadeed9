/*
 * Callback that takes an Int and does nothing with it.
 */
package com.norrorix.app.feature.domicilios

internal object IgnorarEntero : (Int) -> Unit {
    override fun invoke(@Suppress("UNUSED_PARAMETER") telefono: Int) {}
}
