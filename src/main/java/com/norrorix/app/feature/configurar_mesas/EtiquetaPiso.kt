/*
 * Composable label for one floor tab that shows the floor name, bold in the primary color when
 * selected and medium weight otherwise.
 */
package com.norrorix.app.feature.configurar_mesas

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.norrorix.app.core.network.Piso

internal class EtiquetaPiso(
    private val piso: Piso,
    private val sel: Boolean,
    private val primary: Color,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(
            piso.nombre,
            fontWeight = if (sel) FontWeight.Bold else FontWeight.Medium,
            fontSize = 13.sp,
            color = if (sel) primary else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.65f),
        )
    }
}
