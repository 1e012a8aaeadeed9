/*
 * Composable that stacks a small fixed label over the reference of the view model's cuenta,
 * centred in whatever space it is given. While cuenta is null, the second line shows a loading
 * string instead.
 */
package com.norrorix.app.feature.detalle_cuenta

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norrorix.app.R

class TituloReferenciaCuenta(
    private val viewModel: DetalleCuentaViewModel,
) {
    @Composable
    operator fun invoke() {
        // The 4 dp horizontal padding is applied first, then fillMaxSize takes the remaining
        // space, so the Center arrangement and alignment centre both lines within it.
        Column(
            modifier = Modifier
                .padding(horizontal = 4.dp)
                .fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The label is dimmed to 80% white at 8 sp and kept to one line, with an ellipsis if
            // it is too wide.
            Text(
                text = stringResource(R.string.mostrador_titulo_referencia_label),
                color = Color.White.copy(alpha = 0.8f),
                fontSize = 8.sp,
                lineHeight = 9.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // The reference or loading text is bold white at 16 sp and is also cut to one line
            // with an ellipsis.
            Text(
                text = viewModel.cuenta?.referencia ?: stringResource(R.string.mostrador_titulo_cargando),
                color = Color.White,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 18.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}
