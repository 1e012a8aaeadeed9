/*
 * Holds one sold line as immutable data: name, optional comment, quantity and prices.
 */
package com.norrorix.app.core.network

data class VentaItemDetalle(
    val nombre: String,
    val comentario: String?,
    val cantidad: Int,
    val precioUnitario: Double,
    val subtotal: Double
)
