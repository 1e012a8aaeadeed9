package com.norrorix.app.core.network

/**
 * Tasa sugerida por el servidor, con su fuente y fecha.
 */
data class TasaSugerida(
    val tasa: Double,
    val fuente: String,
    val fecha: String,
)
