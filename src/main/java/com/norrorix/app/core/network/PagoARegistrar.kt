package com.norrorix.app.core.network

/**
 * Un pago a registrar: método y monto.
 */
data class PagoARegistrar(val metodo: String, val monto: Double)
