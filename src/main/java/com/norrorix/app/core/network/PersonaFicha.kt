package com.norrorix.app.core.network

/** Ficha de una persona. */
data class PersonaFicha(
    val id: Int,
    val tipo: Int,
    val tipoDocumento: String,
    val nit: String,
    val nombre: String,
    val nombreComercial: String,
    val direccion: String,
    val telefono: String,
    val email: String,
    val municipio: String,
    val esCliente: Boolean,
    val esProveedor: Boolean,
    val credito: Boolean,
    val fiscal: Set<String>,
)
