/*
 * Immutable value pairing an id with nombre, nit and municipio strings.
 */
package com.norrorix.app.core.network

data class ProveedorCompra(
    val id: Int,
    val nombre: String,
    val nit: String,
    val municipio: String
)
