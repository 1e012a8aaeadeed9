package com.norrorix.app.ui.arranque

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.norrorix.app.R

/**
 * One object-held lambda, so every use of the retry content shares this instance.
 */
object ComposableSingletonsPantallaArranqueKt {
  // Contenido del botón de reintento de la pantalla de arranque.
  internal val textoReintentar: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.comun_reintentar))
  }
}
