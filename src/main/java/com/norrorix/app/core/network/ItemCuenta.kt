/*
 * Immutable line of name, quantity, unit price and a subtotal that the caller supplies.
 */
package com.norrorix.app.core.network

data class ItemCuenta(
    val nombre: String,
    val cantidad: Double,
    val precioUnitario: Double,
    val subtotal: Double
)
