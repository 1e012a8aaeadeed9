package com.norrorix.app.feature.devolucion_compra

import kotlin.math.roundToLong

internal const val CAMBIO_ARTICULO = "cambio_articulo"
internal const val CUENTA_PROVEEDOR = "cuenta_proveedor"
/**
 * Rounds to two decimals, e.g. 12.3456 becomes 12.35.
 */
internal fun centavos(d: Double): Double = (d * 100).roundToLong() / 100.0
