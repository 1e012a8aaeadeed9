/*
 * Renders the ON or OFF text of the flat-mode toggle from a shared MutableState<Boolean>. Because
 * state.value is read inside the composable, any change to that state recomposes the label.
 */
package com.norrorix.app.feature.lobby

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Indicador ON/OFF del toggle modo plano.
 */
internal class ModoPlanoEstadoText(private val state: MutableState<Boolean>) {
    @Composable
    operator fun invoke() {
        // ON is drawn in solid black, and OFF in onSurface at 60% opacity.
        Text(
            text = if (state.value) "ON" else "OFF",
            fontSize = 10.sp,
            fontWeight = FontWeight.ExtraBold,
            color = if (state.value) Color.Black else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp)
        )
    }
}
