package com.norrorix.app.core.network

/**
 * Una fila del flujo de caja: clave, valor, signo y si está pendiente.
 */
data class FilaFlujoCaja(
    val clave: String,
    val valor: Double,
    val signo: String,
    val pendiente: Boolean = false,
)
