/*
 * Save slot of the toolbar. While the view model reports guardando, it shows a small spinner in
 * primary. Otherwise it shows a bold "Guardar" label, white when puedeGuardar is true and faded
 * onSurface otherwise.
 */
package com.norrorix.app.feature.configurar_mesas

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun ToolbarAccionesGuardar(
    viewModel: ConfigurarMesasViewModel,
    primary: Color,
    puedeGuardar: Boolean,
) {
    if (viewModel.guardando) {
        // Padding of 20dp per side around the 14dp spinner gives a slot 54dp wide and 26dp tall.
        CircularProgressIndicator(
            modifier = Modifier
                .padding(horizontal = 20.dp, vertical = 6.dp)
                .size(14.dp),
            color = primary,
            strokeWidth = 2.dp,
        )
    } else {
        // At 0.3 alpha the label is dimmed to show that saving is not available.
        Text(
            "Guardar",
            color = if (puedeGuardar) Color.White
                    else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.3f),
            fontWeight = FontWeight.Bold,
            fontSize = 12.sp,
            maxLines = 1,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 7.dp),
        )
    }
}
