/*
 * Renders an option's etiqueta as a full-width text row, packaged as an object that can be passed
 * wherever a @Composable () -> Unit slot is expected.
 */
package com.norrorix.app.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private class ItemEtiquetaContent(
    private val item: ItemOpciones,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(
            text = item.etiqueta,
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(start = 36.dp, end = 14.dp, top = 9.dp, bottom = 9.dp),
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.9f),
            fontSize = 13.5.sp,
        )
    }
}
