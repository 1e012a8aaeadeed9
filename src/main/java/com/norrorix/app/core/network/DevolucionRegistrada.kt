/*
 * Holds a registered return's id, total, applied amounts and repetida flag.
 */
package com.norrorix.app.core.network

data class DevolucionRegistrada(
    val id: Int,
    val total: Double,
    val aplicadoCuenta: Double,
    val aplicadoCaja: Double,
    val aplicadoCambio: Double,
    val repetida: Boolean
)
