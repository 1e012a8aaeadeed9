/*
 * Supplies the fixed "Cerrar" label at 12 sp as a RowScope lambda for a button's content slot.
 */
package com.norrorix.app.feature.detalle_mesa

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal val textoBotonCerrar: @Composable RowScope.() -> Unit = {
    Text(
      text = "Cerrar",
      fontSize = 12.sp,
    )
  }
