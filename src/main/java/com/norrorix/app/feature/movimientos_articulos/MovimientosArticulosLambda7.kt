/*
 * Draws the close icon of a modal with a localized content description; it skips work when Compose
 * reports no change and traces only while a trace is active.
 */
package com.norrorix.app.feature.movimientos_articulos

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.res.stringResource
import com.norrorix.app.R
import kotlin.jvm.internal.Lambda

/** Icono cerrar modal. */
@Suppress("UNUSED_PARAMETER")
internal object MovimientosArticulosLambda7 : Lambda<Unit>(2), Function2<Composer, Int, Unit> {
  override fun invoke(composer: Composer, changed: Int) {
    // If the composer is skipping and the masked flags equal 2, the icon from the last composition
    // stays and nothing is traced.
    if ((changed and 0xb) == 2 && composer.skipping) {
      composer.skipToGroupEnd()
      return
    }

    if (isTraceInProgress()) {
      traceEventStart(1891911246, changed, -1, "com.norrorix.app.feature.movimientos_articulos.ComposableSingletons\$MovimientosArticulosScreenKt.lambda-7.<anonymous> (MovimientosArticulosScreen.kt:372)")
    }
    // This text is what accessibility services announce for the close control.
    val string: String = stringResource(R.string.reporte_venta_modal_cerrar)
    // Icons.Default refers to the filled set, so this draws the filled Close glyph.
    Icon(imageVector = Icons.Default.Close, contentDescription = string)
    if (isTraceInProgress()) {
      traceEventEnd()
    }
  }
}
