/*
 * Renders the screen title as one line of Material 3 text; when Compose reports no change it skips
 * the work, and it emits trace events only while a trace is running.
 */
package com.norrorix.app.feature.movimientos_articulos

import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import com.norrorix.app.R
import kotlin.jvm.internal.Lambda

/** Titulo de la pantalla, en una sola linea. */
@Suppress("UNUSED_PARAMETER")
internal object MovimientosArticulosLambda1 : Lambda<Unit>(2), Function2<Composer, Int, Unit> {
  override fun invoke(composer: Composer, changed: Int) {
    // When the composer is skipping and the masked change flags equal 2, the title from the last
    // composition is kept and the body returns before any tracing.
    if ((changed and 0xb) == 2 && composer.skipping) {
      composer.skipToGroupEnd()
      return
    }

    if (isTraceInProgress()) {
      traceEventStart(-725409890, changed, -1, "com.norrorix.app.feature.movimientos_articulos.ComposableSingletons\$MovimientosArticulosScreenKt.lambda-1.<anonymous> (MovimientosArticulosScreen.kt:107)")
    }
    // A title wider than the space is cut to one line that ends in an ellipsis.
    Text(stringResource(R.string.mov_art_titulo), overflow = TextOverflow.Ellipsis, maxLines = 1)
    // This closes the trace event opened above under the same check.
    if (isTraceInProgress()) {
      traceEventEnd()
    }
  }
}
