/*
 * Immutable record of one devolucion with its amounts and its item and payment lists.
 */
package com.norrorix.app.core.network

/**
 * The three aplicado amounts are stored as given; nothing here checks that they sum to total.
 */
data class DevolucionCompra(
    val id: Int,
    val proveedorNombre: String?,
    val proveedorNit: String?,
    val total: Double,
    val aplicadoCuenta: Double,
    val aplicadoCaja: Double,
    val aplicadoCambio: Double,
    val motivo: String?,
    val usuario: String?,
    val creadoEn: String?,
    val items: List<ItemDevuelto>,
    val pagos: List<PagoCuenta>
)
