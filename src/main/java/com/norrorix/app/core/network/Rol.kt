package com.norrorix.app.core.network

/**
 * Un rol del tenant: etiqueta visible, clave estable y la lista de eventos que
 * puede ejecutar.
 */
data class Rol(
    val id: Int,
    val clave: String,
    val etiqueta: String,
    val eventos: List<String>,
)
