/*
 * Provides the confirm button's label from the platform's own OK string rather than from app
 * resources, inside a RowScope slot whose scope is unused.
 */
package com.norrorix.app.feature.movimientos_articulos

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.res.stringResource
import kotlin.jvm.internal.Lambda

/** Texto del boton aceptar. */
@Suppress("UNUSED_PARAMETER")
internal object MovimientosArticulosLambda4 : Lambda<Unit>(3), Function3<RowScope, Composer, Int, Unit> {
  override fun invoke(scope: RowScope, composer: Composer, changed: Int) {
    // If the composer is skipping and the masked flags equal 16, the label from the last
    // composition stays as it was.
    if ((changed and 0x51) == 16 && composer.skipping) {
      composer.skipToGroupEnd()
      return
    }

    if (isTraceInProgress()) {
      traceEventStart(573526693, changed, -1, "com.norrorix.app.feature.movimientos_articulos.ComposableSingletons\$MovimientosArticulosScreenKt.lambda-4.<anonymous> (MovimientosArticulosScreen.kt:271)")
    }
    // android.R.string.ok is localized by the system, so the app supplies no translation for it.
    Text(text = stringResource(android.R.string.ok))
    if (isTraceInProgress()) {
      traceEventEnd()
    }
  }
}
