package com.norrorix.app.feature.gastos

import com.norrorix.app.core.network.Gasto

/**
 * The comparison is exact and case-sensitive, so any other casing or spacing of metodo does not
 * count as cash.
 */
private const val EFECTIVO = "efectivo"

/**
 * Indica si el gasto se pagó con el método `'efectivo'`.
 */
fun Gasto.esEfectivo(): Boolean = metodo == EFECTIVO
