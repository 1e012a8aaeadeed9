package com.norrorix.app.core.network

/** Fila de reporte de una persona (cliente y/o proveedor). */
data class PersonaReporte(
    val id: Int,
    val nombre: String,
    val tipoDocumento: String,
    val nit: String,
    val telefono: String,
    val email: String,
    val direccion: String,
    val municipio: String,
    val nombreComercial: String,
    val tipo: Int,
    val esCliente: Boolean,
    val esProveedor: Boolean,
    val credito: Boolean,
    val activo: Boolean,
    /** Campos fiscales. */
    val fiscal: List<String>,
)
