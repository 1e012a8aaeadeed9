/*
 * Callback that takes a nullable Int and does nothing with it.
 */
package com.norrorix.app.feature.domicilios

internal object IgnorarEnteroNulable : (Int?) -> Unit {
    override fun invoke(@Suppress("UNUSED_PARAMETER") telefono: Int?) {}
}
