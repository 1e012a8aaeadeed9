/*
 * Supplies the fixed "+ Agregar" label as a RowScope lambda for a button's content slot.
 */
package com.norrorix.app.feature.detalle_mesa

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val textoBotonAgregar: @Composable RowScope.() -> Unit = {
    Text(text = "+ Agregar")
  }
