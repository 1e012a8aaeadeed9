/*
 * Draws the small label for an article without catalog as compact text in the fiushNaranja color;
 * it skips work when nothing changed and traces only while a trace is running.
 */
package com.norrorix.app.feature.movimientos_articulos

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norrorix.app.R
import com.norrorix.app.ui.theme.fiushNaranja
import kotlin.jvm.internal.Lambda

/** Etiqueta de articulo sin catalogo. */
@Suppress("UNUSED_PARAMETER")
internal object MovimientosArticulosLambda6 : Lambda<Unit>(2), Function2<Composer, Int, Unit> {
  override fun invoke(composer: Composer, changed: Int) {
    // When the composer is skipping and the masked flags equal 2, the badge from the last
    // composition is kept.
    if ((changed and 0xb) == 2 && composer.skipping) {
      composer.skipToGroupEnd()
      return
    }

    if (isTraceInProgress()) {
      traceEventStart(-1792130611, changed, -1, "com.norrorix.app.feature.movimientos_articulos.ComposableSingletons\$MovimientosArticulosScreenKt.lambda-6.<anonymous> (MovimientosArticulosScreen.kt:325)")
    }
    // 5 dp horizontal and 1 dp vertical padding around 10 sp text keep the label tight; its color
    // comes from fiushNaranja in the app theme package, not from the Material color scheme.
    Text(
        stringResource(R.string.mov_art_sin_catalogo),
        modifier = Modifier.padding(horizontal = 5.dp, vertical = 1.dp),
        color = fiushNaranja,
        fontSize = 10.sp,
    )
    if (isTraceInProgress()) {
      traceEventEnd()
    }
  }
}
