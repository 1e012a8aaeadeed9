/*
 * Action with no arguments that does nothing when invoked.
 */
package com.norrorix.app.feature.domicilios

internal object Nada : () -> Unit {
    override fun invoke() {}
}
