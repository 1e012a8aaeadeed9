/*
 * One table's detail: floor id, capacity, optional customer name, ordered items and total.
 */
package com.norrorix.app.core.network

data class MesaDetalle(
    val id: Int,
    val pisoId: Int,
    val numero: Int,
    val capacidad: Int,
    val clienteNombre: String?,
    val articulos: List<ItemPedido>,
    val total: Double,
)
