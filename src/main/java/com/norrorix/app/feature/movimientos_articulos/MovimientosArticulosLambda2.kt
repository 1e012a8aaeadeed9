/*
 * Draws the back arrow icon, auto-mirrored so it flips in right-to-left layouts, with a localized
 * description for accessibility services; recomposition work is skipped when nothing changed.
 */
package com.norrorix.app.feature.movimientos_articulos

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.res.stringResource
import com.norrorix.app.R
import kotlin.jvm.internal.Lambda

/** Icono atras. */
@Suppress("UNUSED_PARAMETER")
internal object MovimientosArticulosLambda2 : Lambda<Unit>(2), Function2<Composer, Int, Unit> {
  override fun invoke(composer: Composer, changed: Int) {
    // Returning after skipToGroupEnd keeps the icon from the last composition, and because the
    // check runs before tracing, skipped calls record no trace event.
    if ((changed and 0xb) == 2 && composer.skipping) {
      composer.skipToGroupEnd()
      return
    }

    if (isTraceInProgress()) {
      traceEventStart(-801836833, changed, -1, "com.norrorix.app.feature.movimientos_articulos.ComposableSingletons\$MovimientosArticulosScreenKt.lambda-2.<anonymous> (MovimientosArticulosScreen.kt:110)")
    }
    // The description is read during composition, so it follows the current configuration's
    // language.
    val string: String = stringResource(R.string.detalle_mesa_volver_aria)
    Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = string)
    if (isTraceInProgress()) {
      traceEventEnd()
    }
  }
}
