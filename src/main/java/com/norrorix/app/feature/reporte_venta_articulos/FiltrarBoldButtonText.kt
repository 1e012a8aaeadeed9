/*
 * Provides a bold, smaller filter label as a reusable composable slot for button content.
 */
package com.norrorix.app.feature.reporte_venta_articulos

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.norrorix.app.R

/**
 * Bold weight and 13 sp replace the inherited text style, so the label looks the same in any
 * button it is passed to.
 */
internal val filtrarBoldButtonText: @Composable RowScope.() -> Unit = {
    Text(
        stringResource(R.string.reporte_caja_filtrar),
        fontWeight = FontWeight.Bold,
        fontSize = 13.sp,
    )
}
