/*
 * Immutable holder for one item's cost, iva, unit and stock values; its generated equality
 * compares all eleven properties.
 */
package com.norrorix.app.core.network

data class ArticuloComprable(
    val id: Int,
    val nombre: String,
    val costo: Double,
    val iva: Double,
    val preparado: Boolean,
    val esProducto: Boolean,
    val lugar: String,
    val unidad: String,
    val cantidadPorUnidad: Double,
    val existencia: Double,
    val existenciaMinima: Double,
)
