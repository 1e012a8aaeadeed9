/*
 * Supplies a large 20 sp “×” in the theme's fiushDanger colour, for any slot that takes no
 * receiver.
 */
package com.norrorix.app.feature.detalle_mesa

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.norrorix.app.ui.theme.fiushDanger

internal val simboloEliminarFila: @Composable () -> Unit = {
    Text(text = "×", color = fiushDanger, fontSize = 20.sp)
  }
