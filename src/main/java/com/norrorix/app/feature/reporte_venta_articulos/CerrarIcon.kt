/*
 * Provides a close icon as a reusable composable slot, with a localized content description so
 * screen readers can announce it.
 */
package com.norrorix.app.feature.reporte_venta_articulos

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.norrorix.app.R

/**
 * Takes no receiver, so it fits plain icon slots such as an icon button's content.
 */
internal val cerrarIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Close, contentDescription = stringResource(R.string.reporte_venta_modal_cerrar))
}
