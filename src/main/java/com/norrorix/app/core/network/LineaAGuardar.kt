/*
 * Pairs an ingredient id with a quantity, a recipe type and an additional price.
 */
package com.norrorix.app.core.network

data class LineaAGuardar(
    val ingredienteId: Int,
    val cantidad: Double,
    val tipoEnReceta: String,
    val precioAdicional: Double
)
