package com.norrorix.app.core.network

/**
 * Movimiento registrado en un turno.
 */
data class MovimientoTurno(
    val tipo:      String,
    val monto:     Double,
    val nota:      String?,
    val pendiente: Boolean = false,
)
