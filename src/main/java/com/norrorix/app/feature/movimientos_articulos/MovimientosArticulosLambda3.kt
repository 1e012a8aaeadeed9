/*
 * Supplies the filter button's label as bold 13 sp text; it takes a RowScope receiver so it fits a
 * row-shaped content slot, although the scope is never used.
 */
package com.norrorix.app.feature.movimientos_articulos

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.norrorix.app.R
import kotlin.jvm.internal.Lambda

/** Texto del boton filtrar. */
@Suppress("UNUSED_PARAMETER")
internal object MovimientosArticulosLambda3 : Lambda<Unit>(3), Function3<RowScope, Composer, Int, Unit> {
  override fun invoke(scope: RowScope, composer: Composer, changed: Int) {
    // In this three-parameter form the flags are masked with 0x51 and compared to 16; a match
    // while the composer is skipping reuses the previous label.
    if ((changed and 0x51) == 16 && composer.skipping) {
      composer.skipToGroupEnd()
      return
    }

    if (isTraceInProgress()) {
      traceEventStart(-148364454, changed, -1, "com.norrorix.app.feature.movimientos_articulos.ComposableSingletons\$MovimientosArticulosScreenKt.lambda-3.<anonymous> (MovimientosArticulosScreen.kt:199)")
    }
    // The explicit size and weight override those of the inherited text style.
    Text(stringResource(R.string.mov_art_filtrar), fontSize = 13.sp, fontWeight = FontWeight.Bold)
    // This ends the trace section begun before the text was emitted.
    if (isTraceInProgress()) {
      traceEventEnd()
    }
  }
}
