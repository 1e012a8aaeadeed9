package com.norrorix.app.core.network

/**
 * Tramo del flujo de ventas; [dow] es el día de la semana cuando aplica.
 */
data class TramoFlujo(val label: String, val ventas: Int, val total: Double, val dow: Int?)
