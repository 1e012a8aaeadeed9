package com.norrorix.app.core.network

/**
 * Estado de la oferta de entrega de una orden, tal como lo informa el backend.
 */
data class OfertaEntrega(
    val estado: String,
    val ronda: Int,
    val ofrecidaA: String?,
    val venceEn: String?,
    val bloqueadaHasta: String?,
)
