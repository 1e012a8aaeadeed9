/*
 * Immutable value holder with structural equality; decimales is nullable, so callers must handle
 * its absence.
 */
package com.norrorix.app.core.network

data class ConfigVentasMoneda(
    val propinaSugeridaPct: Double,
    val monedaBase: String,
    val monedaDestino: String,
    val tasaCambio: Double,
    val decimales: Int?,
)
