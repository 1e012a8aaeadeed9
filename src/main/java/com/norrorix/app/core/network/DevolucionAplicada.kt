/*
 * Holds the monto applied from one devolucion, identified by devolucionId; creadoEn may be null.
 */
package com.norrorix.app.core.network

data class DevolucionAplicada(
    val devolucionId: Int,
    val monto: Double,
    val creadoEn: String?
)
