/*
 * Holds one purchase record as immutable values: supplier, amounts, payment figures, cancellation
 * details and creation data.
 */
package com.norrorix.app.core.network

/**
 * Equality, hashing and copy use all sixteen properties, and no relation among the amounts is
 * enforced.
 */
data class Compra(
    val id: Int,
    val proveedorNombre: String?,
    val proveedorNit: String?,
    val subtotal: Double,
    val iva: Double,
    val total: Double,
    val pagado: Double,
    val saldo: Double,
    val nota: String?,
    val usuario: String?,
    val anulada: Boolean,
    val anuladaEn: String?,
    val anuladaPor: String?,
    val anuladaMotivo: String?,
    val creadoEn: String?,
    val articulos: Int?
)
