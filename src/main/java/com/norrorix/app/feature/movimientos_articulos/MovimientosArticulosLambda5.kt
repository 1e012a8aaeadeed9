/*
 * Provides the cancel button's label from an app string resource as plain text inside a RowScope
 * slot, skipping work when nothing changed and tracing only while a trace is active.
 */
package com.norrorix.app.feature.movimientos_articulos

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.res.stringResource
import com.norrorix.app.R
import kotlin.jvm.internal.Lambda

/** Texto del boton cancelar. */
@Suppress("UNUSED_PARAMETER")
internal object MovimientosArticulosLambda5 : Lambda<Unit>(3), Function3<RowScope, Composer, Int, Unit> {
  override fun invoke(scope: RowScope, composer: Composer, changed: Int) {
    // A match on the masked flags while the composer is skipping keeps the earlier label.
    if ((changed and 0x51) == 16 && composer.skipping) {
      composer.skipToGroupEnd()
      return
    }

    if (isTraceInProgress()) {
      traceEventStart(1143798499, changed, -1, "com.norrorix.app.feature.movimientos_articulos.ComposableSingletons\$MovimientosArticulosScreenKt.lambda-5.<anonymous> (MovimientosArticulosScreen.kt:273)")
    }
    // No size, weight or color is set, so the text takes the style and color supplied by its
    // surroundings.
    Text(text = stringResource(R.string.comun_cancelar))
    if (isTraceInProgress()) {
      traceEventEnd()
    }
  }
}
