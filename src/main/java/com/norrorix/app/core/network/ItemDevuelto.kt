/*
 * Holds name, quantity, unit cost and a subtotal passed in rather than derived from them.
 */
package com.norrorix.app.core.network

data class ItemDevuelto(
    val nombre: String,
    val cantidad: Double,
    val costoUnitario: Double,
    val subtotal: Double
)
