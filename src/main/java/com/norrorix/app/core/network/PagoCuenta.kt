/*
 * Pairs a payment method label with its amount as a double.
 */
package com.norrorix.app.core.network

data class PagoCuenta(val metodo: String, val monto: Double)
