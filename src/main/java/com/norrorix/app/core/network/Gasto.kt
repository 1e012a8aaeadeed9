package com.norrorix.app.core.network

// Una fila de la pestaña "Gastos".
data class Gasto(
    val id: Int,
    val concepto: String,
    val monto: Double,
    val metodo: String,
    val nota: String?,
    val usuario: String?,
    val creadoEn: String?,
    // Marca de alta todavía pendiente; por defecto false.
    val pendiente: Boolean = false
)
