/*
 * One table's summary: number, capacity, optional customer name, integer articulosTotal, total,
 * plus position, size and shape.
 */
package com.norrorix.app.core.network

data class MesaResumen(
    val id: Int,
    val numero: Int,
    val capacidad: Int,
    val clienteNombre: String?,
    val articulosTotal: Int,
    val total: Double,
    val posX: Double,
    val posY: Double,
    val ancho: Double,
    val alto: Double,
    val forma: String,
)
