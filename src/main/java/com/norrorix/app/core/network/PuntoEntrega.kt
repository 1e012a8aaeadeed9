/*
 * Immutable coordinate pair; precision and origen may be null.
 */
package com.norrorix.app.core.network

data class PuntoEntrega(
    val lat: Double,
    val lng: Double,
    val precision: Double?,
    val origen: String?
)
