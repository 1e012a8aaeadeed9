/*
 * Pairs a label with the lists of strings added and removed.
 */
package com.norrorix.app.core.network

data class CambioMigracion(
    val etiqueta: String,
    val agregados: List<String>,
    val quitados: List<String>,
)
