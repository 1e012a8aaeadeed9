/*
 * Provides the plain filter label as a reusable composable slot for buttons.
 */
package com.norrorix.app.feature.reporte_venta_articulos

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.norrorix.app.R

/**
 * Uses the same string as the bold variant but keeps the button's default text style.
 */
internal val filtrarTextButtonText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.reporte_caja_filtrar))
}
