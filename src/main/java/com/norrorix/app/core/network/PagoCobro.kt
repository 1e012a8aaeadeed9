package com.norrorix.app.core.network

/**
 * Un pago del cobro: método, monto, si es de domicilio y moneda opcional.
 */
data class PagoCobro(
    val metodo: String,
    val monto: Double,
    val esDomicilio: Boolean = false,
    val moneda: String? = null,
)
