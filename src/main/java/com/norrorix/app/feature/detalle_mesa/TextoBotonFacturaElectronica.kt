/*
 * Supplies a 12 sp "Factura electrónica" button label; with maxLines = 1 and Ellipsis overflow, a
 * narrow button cuts the text and ends it with "…".
 */
package com.norrorix.app.feature.detalle_mesa

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp

internal val textoBotonFacturaElectronica: @Composable RowScope.() -> Unit = {
    Text(text = "Factura electrónica", fontSize = 12.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
  }
