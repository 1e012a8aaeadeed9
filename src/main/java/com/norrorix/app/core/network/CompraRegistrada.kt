package com.norrorix.app.core.network

/** Resultado de un envío de compra. */
data class CompraRegistrada(
    val id: Int,
    val total: Double,
    val pagado: Double,
    val saldo: Double,
    val repetida: Boolean,
)
