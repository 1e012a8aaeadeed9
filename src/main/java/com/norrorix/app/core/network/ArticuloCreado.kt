/*
 * Immutable record of an id, nombre and two flags; its generated equality compares all four.
 */
package com.norrorix.app.core.network

data class ArticuloCreado(
    val id: Int,
    val nombre: String,
    val esProducto: Boolean,
    val esElaborado: Boolean,
)
