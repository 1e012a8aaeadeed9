package com.norrorix.app.core.network

/**
 * Movimiento de existencia de un artículo.
 */
data class MovimientoArticulo(
    val id: Int,
    val articuloId: Int,
    val articuloNombre: String,
    val unidad: String,
    val cantidad: Double,
    val existenciaAntes: Double?,
    val existenciaDespues: Double?,
    val motivo: String,
    val ventaId: Int?,
    val compraId: Int?,
    val devolucionCompraId: Int?,
    val usuario: String,
    val creadoEn: String,
)
