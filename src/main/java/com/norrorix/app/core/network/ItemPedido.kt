/*
 * Holds one order line; precioEspecial defaults to false when callers omit it.
 */
package com.norrorix.app.core.network

data class ItemPedido(
    val id: Int, val articuloId: Int, val nombre: String,
    val precioUnitario: Double, val cantidad: Double,
    val confirmado: Boolean, val comentario: String?,
    val precioEspecial: Boolean = false
)
