/*
 * Immutable record of one supplier payable, holding amounts, paid and outstanding balance, user
 * and string timestamps.
 */
package com.norrorix.app.core.network

data class CuentaPorPagar(
    val id: Int,
    val proveedorNombre: String?,
    val proveedorNit: String?,
    val subtotal: Double,
    val iva: Double,
    val total: Double,
    val pagado: Double,
    val saldo: Double,
    val usuario: String?,
    val creadoEn: String?,
    val saldadaEn: String? = null,
)
