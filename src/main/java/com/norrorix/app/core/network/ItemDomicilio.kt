/*
 * Here cantidad is a whole-number Int, articuloId is a String, and precioEspecial defaults to
 * false when omitted.
 */
package com.norrorix.app.core.network

data class ItemDomicilio(
    val id: Int,
    val articuloId: String,
    val nombre: String,
    val precioUnitario: Double,
    val cantidad: Int,
    val confirmado: Boolean,
    val comentario: String?,
    val precioEspecial: Boolean = false
)
