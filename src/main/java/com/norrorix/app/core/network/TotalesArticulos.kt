package com.norrorix.app.core.network

/**
 * Pie del reporte de artículos: totales agregados de las filas.
 */
data class TotalesArticulos(
    val articulos: Int,
    val cantidad: Double,
    val totalVendido: Double,
    val costoTotal: Double,
    val ganancia: Double,
    val margenPct: Double,
    val articulosSinCosto: Int,
)
