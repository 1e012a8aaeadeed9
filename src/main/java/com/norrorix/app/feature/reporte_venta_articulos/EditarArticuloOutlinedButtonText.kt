/*
 * Provides the edit-item label as a reusable composable slot for buttons.
 */
package com.norrorix.app.feature.reporte_venta_articulos

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.norrorix.app.R

/**
 * The RowScope receiver lets it be passed straight in as a button's content lambda.
 */
internal val editarArticuloOutlinedButtonText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.inv_editar_articulo))
}
