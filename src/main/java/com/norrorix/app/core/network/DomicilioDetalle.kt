/*
 * Immutable record of one delivery order with its customer, courier, fee, items and totals;
 * payment method and cash received default to "" and 0.0.
 */
package com.norrorix.app.core.network

data class DomicilioDetalle(
    val id: Int,
    val numero: Int,
    val clienteNombre: String?,
    val telefono: String?,
    val direccion: String?,
    val domiciliario: String?,
    val tarifa: Double,
    val abiertoEn: String,
    val articulos: List<ItemDomicilio>,
    val subtotal: Double,
    val total: Double,
    val pagoMetodo: String = "",
    val pagoEfectivoRecibido: Double = 0.0
)
