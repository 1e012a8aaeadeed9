/*
 * Wraps one dropdown option label as a composable lambda object: the chosen option is drawn bold
 * in the primary color, others at normal weight in onSurface.
 */
package com.norrorix.app.feature.configuracion

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** Renderiza el texto de la opción elegida (resaltado) o neutro según corresponda. */
class DesplegableTextoItem(
    private val esElegido: Boolean,
    private val texto: String,
) : @Composable () -> Unit {

    /**
     * Overriding a composable function type requires invoke to be marked composable too.
     */
    @Composable
    override fun invoke() {
        // Size stays 13sp in both states; only color and weight change.
        Text(
            texto, fontSize = 13.sp,
            color = if (esElegido) MaterialTheme.colorScheme.primary
            else MaterialTheme.colorScheme.onSurface,
            fontWeight = if (esElegido) FontWeight.Bold else FontWeight.Normal,
        )
    }
}
