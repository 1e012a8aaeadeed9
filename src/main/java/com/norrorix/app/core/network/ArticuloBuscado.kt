/*
 * Plain value type pairing an integer id with a name and a sale price.
 */
package com.norrorix.app.core.network

data class ArticuloBuscado(
    val id: Int,
    val nombre: String,
    val precioVenta: Double,
)
