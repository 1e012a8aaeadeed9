/*
 * Renders a small localized marker text, coloured from the app theme, meant to sit inline beside
 * other content.
 */
package com.norrorix.app.feature.reporte_venta_articulos

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norrorix.app.R
import com.norrorix.app.ui.theme.fiushNaranja

/**
 * 11 sp text with 6 dp horizontal and 2 dp vertical padding keeps it compact; the colour comes
 * from the theme value fiushNaranja.
 */
internal val sinCatalogoText: @Composable () -> Unit = {
    Text(
        stringResource(R.string.venta_art_sin_catalogo),
        color = fiushNaranja,
        fontSize = 11.sp,
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
    )
}
