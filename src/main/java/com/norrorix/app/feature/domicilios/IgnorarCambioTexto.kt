/*
 * Text-change callback that discards both the field and the value.
 */
package com.norrorix.app.feature.domicilios

import kotlin.Unit

internal object IgnorarCambioTexto : (String?, String) -> Unit {
    override fun invoke(@Suppress("UNUSED_PARAMETER") campo: String?, @Suppress("UNUSED_PARAMETER") valor: String) {}
}
