/*
 * Holds one quote line; articuloId may be null, and total is stored as given rather than computed.
 */
package com.norrorix.app.core.network

data class LineaCotizacion(val articuloId: Int?, val descripcion: String, val cantidad: Double, val precio: Double, val total: Double)
