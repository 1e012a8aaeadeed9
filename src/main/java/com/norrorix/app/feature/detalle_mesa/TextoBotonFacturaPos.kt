/*
 * Supplies a 13 sp "Factura POS" label limited to one line; since no overflow is set, extra text
 * is clipped.
 */
package com.norrorix.app.feature.detalle_mesa

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal val textoBotonFacturaPos: @Composable RowScope.() -> Unit = {
    Text(text = "Factura POS", fontSize = 13.sp, maxLines = 1)
  }
