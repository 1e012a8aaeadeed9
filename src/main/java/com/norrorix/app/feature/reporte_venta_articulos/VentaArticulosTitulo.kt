/*
 * Provides the screen title text as a reusable composable slot.
 */
package com.norrorix.app.feature.reporte_venta_articulos

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import com.norrorix.app.R

/**
 * Kept to one line with an ellipsis, so a long translated title is cut off instead of wrapping.
 */
internal val ventaArticulosTitulo: @Composable () -> Unit = {
    Text(
        stringResource(R.string.venta_art_titulo),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}
