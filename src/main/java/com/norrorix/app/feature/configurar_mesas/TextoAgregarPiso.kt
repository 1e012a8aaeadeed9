/*
 * Composable label for the add-floor control: the text "+ Piso" in the given primary color, 11sp
 * semi-bold, padded 8dp on the sides and 6dp vertically. It is smaller than the 13sp floor tab
 * labels.
 */
package com.norrorix.app.feature.configurar_mesas

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class TextoAgregarPiso(
    private val primary: Color,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text("+ Piso", modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp), color = primary, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
    }
}
