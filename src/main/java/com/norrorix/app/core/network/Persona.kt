/*
 * Describes a person with an optional tax id, phone and address, counted as a customer unless set
 * otherwise.
 */
package com.norrorix.app.core.network

data class Persona(
    val id: Int,
    val nombre: String,
    val nit: String?,
    val telefono: String?,
    val direccion: String?,
    val esCliente: Boolean = true,
)
