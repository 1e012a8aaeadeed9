/*
 * Immutable value holding an article id, a name, a fractional quantity and a cost.
 */
package com.norrorix.app.core.network

data class ItemADevolver(
    val articuloId: Int,
    val nombre: String,
    val cantidad: Double,
    val costo: Double
)
