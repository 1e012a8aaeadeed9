/*
 * Immutable result of a cash report for a date range, covering cash totals, flow rows, per-method
 * rows, shift count and pending items.
 */
package com.norrorix.app.core.network

data class ReporteCaja(
    val desde: String,
    val hasta: String,
    val efectivoInicial: Double,
    val efectivoEntradas: Double,
    val efectivoSalidas: Double,
    val totalEnCaja: Double,
    val aEntregar: Double,
    val flujo: List<FilaFlujoCaja>,
    val porMetodo: List<FilaMetodoCaja>,
    val turnos: Int,
    val pendientes: List<String>,
)
