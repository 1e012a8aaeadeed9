/*
 * Holds one recipe ingredient line with its unit, cost, quantity per unit, waste percentage and
 * stock as plain values; nothing is computed here.
 */
package com.norrorix.app.core.network

data class LineaReceta(
    val ingredienteId: Int,
    val nombre: String,
    val unidad: String,
    val cantidad: Double,
    val tipoEnReceta: String,
    val precioAdicional: Double,
    val costoUnitario: Double,
    val cantidadPorUnidad: Double,
    val mermaPct: Double,
    val existencia: Double
)
