/*
 * Tap handler that does nothing, ignoring the offset it receives.
 */
package com.norrorix.app.feature.configurar_mesas

import androidx.compose.ui.geometry.Offset

internal object TarjetaMesaSinAccion : (Offset) -> Unit {

    override fun invoke(it: Offset) = Unit
}
