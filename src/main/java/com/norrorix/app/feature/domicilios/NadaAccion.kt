/*
 * Action with no arguments that does nothing when invoked.
 */
package com.norrorix.app.feature.domicilios

internal object NadaAccion : () -> Unit {
    override fun invoke() {}
}
