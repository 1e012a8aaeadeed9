/*
 * Holds one payment method's cash-register row: its movement count and its opening, incoming,
 * outgoing, net and closing amounts.
 */
package com.norrorix.app.core.network

data class FilaMetodoCaja(
    val slug: String,
    val nombre: String,
    val esEfectivo: Boolean,
    val movimientos: Int,
    val apertura: Double,
    val entradas: Double,
    val salidas: Double,
    val neto: Double,
    val cierre: Double
)
