/*
 * Lays out the flat-mode toggle as a row with a "PLANO" label and a rounded badge that holds the
 * ON/OFF text. The label, the badge and ModoPlanoEstadoText all read the same
 * MutableState<Boolean>, so one value sets the label colour, the badge fill and the badge text
 * together.
 */
package com.norrorix.app.feature.lobby

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norrorix.app.ui.theme.FiushMesaLibre

/**
 * Toggle modo plano: label "PLANO" + indicador ON/OFF.
 */
private class ModoPlanoRowContent(private val state: MutableState<Boolean>) {
    @Composable
    operator fun invoke() {
        Row(
            Modifier.padding(horizontal = 8.dp, vertical = 5.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Only the colour of this label follows the state; its text is always PLANO, and just
            // the badge shows ON or OFF.
            Text(
                "PLANO",
                color = if (state.value) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.75f),
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold
            )
            // The badge is filled with FiushMesaLibre when on and a faint onSurface tint when off,
            // so the black ON text sits on the coloured fill.
            Surface(
                shape = RoundedCornerShape(6.dp),
                color = if (state.value) FiushMesaLibre else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.2f)
            ) {
                // A new ModoPlanoEstadoText is built on each recomposition and called at once; it
                // receives this row's state reference.
                ModoPlanoEstadoText(state)()
            }
        }
    }
}
