/*
 * Draws one floor's name as a tab label, bold in the primary colour when selected and medium
 * weight at 65% onSurface otherwise. The selected flag is fixed at construction, so the label's
 * look changes only when a new instance is built.
 */
package com.norrorix.app.feature.lobby

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norrorix.app.core.network.Piso

/**
 * Label de cada pestaña de piso: nombre del piso.
 */
private class PisoTabLabel(private val piso: Piso, private val selected: Boolean) {
    @Composable
    operator fun invoke() {
        // Font sizes, weights, colours and padding here are the same as the inline label in
        // PisoTabsContent.
        Text(
            text = piso.nombre,
            fontSize = 15.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
            color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.65f),
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp)
        )
    }
}
