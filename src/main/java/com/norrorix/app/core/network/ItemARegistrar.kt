/*
 * Immutable line with article id, name, quantity, cost, iva rate and a nullable vence string.
 */
package com.norrorix.app.core.network

data class ItemARegistrar(
    val articuloId: Int,
    val nombre: String,
    val cantidad: Double,
    val costo: Double,
    val iva: Double,
    val vence: String?
)
