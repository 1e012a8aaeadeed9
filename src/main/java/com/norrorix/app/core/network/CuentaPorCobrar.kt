package com.norrorix.app.core.network

/**
 * Cuenta por cobrar: importes total, pagado y saldo, y la fecha en que se saldó,
 * si ya se saldó.
 */
data class CuentaPorCobrar(
    val id: Int,
    val creadoEn: String?,
    val origen: String,
    val cliente: String,
    val total: Double,
    val pagado: Double,
    val saldo: Double,
    val saldadaEn: String? = null,
)
