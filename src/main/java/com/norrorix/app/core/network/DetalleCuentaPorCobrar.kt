/*
 * Immutable record joining one account's amounts, with saldo stored as given rather than computed,
 * to its item and payment lists.
 */
package com.norrorix.app.core.network

data class DetalleCuentaPorCobrar(
    val id: Int,
    val creadoEn: String?,
    val origen: String,
    val usuario: String?,
    val cliente: String,
    val total: Double,
    val pagado: Double,
    val saldo: Double,
    val items: List<ItemCuenta>,
    val pagos: List<PagoCuenta>
)
