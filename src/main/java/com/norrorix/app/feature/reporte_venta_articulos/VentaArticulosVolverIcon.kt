/*
 * Provides the back-arrow icon as a reusable composable slot, with a localized content description
 * for accessibility.
 */
package com.norrorix.app.feature.reporte_venta_articulos

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.norrorix.app.R

/**
 * The auto-mirrored arrow flips in right-to-left layouts; its description reuses the string key
 * detalle_mesa_volver_aria.
 */
internal val ventaArticulosVolverIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.detalle_mesa_volver_aria))
}
