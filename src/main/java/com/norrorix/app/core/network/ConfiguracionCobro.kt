/*
 * Immutable pair of a Double percentage and a String, compared by value.
 */
package com.norrorix.app.core.network

data class ConfiguracionCobro(
    val propinaSugeridaPct: Double,
    val manejoDocumentos: String,
)
