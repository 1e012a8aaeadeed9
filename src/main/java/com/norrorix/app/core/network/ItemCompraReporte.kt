/*
 * Holds the same fields as ItemCompra plus a nullable vence; the subtotal is stored, never
 * recalculated.
 */
package com.norrorix.app.core.network

data class ItemCompraReporte(
    val nombre: String,
    val cantidad: Double,
    val costoUnitario: Double,
    val ivaPct: Double,
    val subtotal: Double,
    val vence: String?
)
