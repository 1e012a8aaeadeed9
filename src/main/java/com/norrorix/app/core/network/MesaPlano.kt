/*
 * One table's placement: X/Y position, width, height and a shape string.
 */
package com.norrorix.app.core.network

data class MesaPlano(
    val id: Int,
    val posX: Double,
    val posY: Double,
    val ancho: Double,
    val alto: Double,
    val forma: String,
)
