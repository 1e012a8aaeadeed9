package com.norrorix.app.feature.movimientos_articulos

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Lambdas composables sin estado de la pantalla de movimientos por articulo.
 */
@Suppress("UNCHECKED_CAST")
internal object `ComposableSingletons$MovimientosArticulosScreenKt` {
  /** Titulo de la pantalla. */
  val lambda_1: Function2<Composer, Int, Unit> = composableLambdaInstance(
    -725409890,
    false,
    MovimientosArticulosLambda1
  ) as Function2<Composer, Int, Unit>

  /** Icono atras. */
  val lambda_2: Function2<Composer, Int, Unit> = composableLambdaInstance(
    -801836833,
    false,
    MovimientosArticulosLambda2
  ) as Function2<Composer, Int, Unit>

  /** Texto del boton filtrar. */
  val lambda_3: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
    -148364454,
    false,
    MovimientosArticulosLambda3
  ) as Function3<RowScope, Composer, Int, Unit>

  /** Texto del boton aceptar. */
  val lambda_4: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
    573526693,
    false,
    MovimientosArticulosLambda4
  ) as Function3<RowScope, Composer, Int, Unit>

  /** Texto del boton cancelar. */
  val lambda_5: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
    1143798499,
    false,
    MovimientosArticulosLambda5
  ) as Function3<RowScope, Composer, Int, Unit>

  /** Etiqueta de articulo sin catalogo. */
  val lambda_6: Function2<Composer, Int, Unit> = composableLambdaInstance(
    -1792130611,
    false,
    MovimientosArticulosLambda6
  ) as Function2<Composer, Int, Unit>

  /** Icono cerrar modal. */
  val lambda_7: Function2<Composer, Int, Unit> = composableLambdaInstance(
    1891911246,
    false,
    MovimientosArticulosLambda7
  ) as Function2<Composer, Int, Unit>
}
