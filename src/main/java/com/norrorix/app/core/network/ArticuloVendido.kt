package com.norrorix.app.core.network

// Un articulo vendido con sus totales
data class ArticuloVendido(
    val articuloId: String?,
    val nombre: String,
    val registros: Double,
    val cantidad: Double,
    val subtotalSinIva: Double,
    val valorIva: Double,
    val totalVendido: Double,
    val costoTotal: Double,
    val ganancia: Double,
    val margenPct: Double,
    // true si se conoce el costo del articulo
    val costoConocido: Boolean,
)
