/*
 * Supplies two composable lambdas that each render a localized label as a Text in a RowScope, such
 * as a button's content.
 */
package com.norrorix.app.feature.registro_negocio

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.norrorix.app.R

internal object ComposableSingletonsRegistroNegocioScreenKt {
  /**
   * Kept in an object, so the lambda is created once and shared by every caller.
   */
  internal val textoIrALogin: @Composable
     RowScope.() -> Unit = {
    Text(
      text = stringResource(R.string.registro_negocio_ir_login),
    )
  }

  internal val textoAtras: @Composable
     RowScope.() -> Unit = {
    Text(stringResource(R.string.registro_boton_atras))
  }
}
