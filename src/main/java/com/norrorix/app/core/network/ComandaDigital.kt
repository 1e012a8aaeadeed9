/*
 * Data class holding id, origen, lugar, estado, creadoEn and RenglonComanda items; mesaNumero and
 * clienteNombre may be null.
 */
package com.norrorix.app.core.network

data class ComandaDigital(
    val id: Int,
    val origen: String,
    val lugar: String,
    val mesaNumero: Int?,
    val clienteNombre: String?,
    val estado: String,
    val creadoEn: String,
    val items: List<RenglonComanda>
)
