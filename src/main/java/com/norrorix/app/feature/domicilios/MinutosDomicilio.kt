/*
 * Shows how long a domicilio has been open as small bold white text with padding.
 */
package com.norrorix.app.feature.domicilios

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.norrorix.app.core.network.DomicilioResumen

internal class MinutosDomicilio(
    private val d: DomicilioResumen
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The number minutosDesde gives for abiertoEn, followed by m, e.g. a result of 12 shows
        // "12m".
        Text(
            text = "${minutosDesde(d.abiertoEn)}m",
            modifier = Modifier.padding(horizontal = 7.dp, vertical = 2.dp),
            color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold,
        )
    }
}
