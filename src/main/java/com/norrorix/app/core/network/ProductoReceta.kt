/*
 * Immutable value holding an item's id, name, unit, price, cost and four boolean flags.
 */
package com.norrorix.app.core.network

data class ProductoReceta(
    val id: Int,
    val nombre: String,
    val unidad: String,
    val precio: Double,
    val costo: Double,
    val esProducto: Boolean,
    val esElaborado: Boolean,
    val tieneReceta: Boolean,
    val seleccionMultiple: Boolean
)
