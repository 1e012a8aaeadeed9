package com.norrorix.app.core.network

/**
 * Serie del flujo de caja para la gráfica: el modo, sus tramos y los totales
 * del periodo.
 */
data class SerieFlujo(
    val modo: String,
    val tramos: List<TramoFlujo>,
    val totalVentas: Int,
    val totalVendido: Double,
    val fecha: String?,
    val desde: String?,
    val hasta: String?,
)
