/*
 * Immutable line with unit cost and ivaPct; the subtotal is stored as given, not computed.
 */
package com.norrorix.app.core.network

data class ItemCompra(
    val nombre: String,
    val cantidad: Double,
    val costoUnitario: Double,
    val ivaPct: Double,
    val subtotal: Double
)
