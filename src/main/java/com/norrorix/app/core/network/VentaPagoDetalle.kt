/*
 * Holds one payment as immutable data: method, amount, optional currency and delivery flag.
 */
package com.norrorix.app.core.network

data class VentaPagoDetalle(
    val metodo: String,
    val monto: Double,
    val moneda: String?,
    val esDomicilio: Boolean
)
