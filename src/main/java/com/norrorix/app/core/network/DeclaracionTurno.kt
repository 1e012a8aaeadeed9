package com.norrorix.app.core.network

/** Monto declarado para un metodo. */
data class DeclaracionTurno(val metodo: String, val monto: Double)
