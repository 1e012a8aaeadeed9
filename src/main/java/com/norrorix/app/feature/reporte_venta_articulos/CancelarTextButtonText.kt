/*
 * Shared cancel label for buttons in this feature, exposed as a reusable composable slot.
 */
package com.norrorix.app.feature.reporte_venta_articulos

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.norrorix.app.R

/**
 * The RowScope receiver matches a Material 3 button's content parameter, so it can be passed in
 * unchanged.
 */
internal val cancelarTextButtonText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.comun_cancelar))
}
