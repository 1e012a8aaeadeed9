package com.norrorix.app.core.network

/** Datos de una cotizacion. */
data class DatosCotizacion(
    val clienteNombre: String,
    val clienteTelefono: String,
    val clienteDocumento: String,
    val personaId: Int?,
    val eventoNombre: String,
    val eventoFecha: String?,
    val eventoLugar: String,
    val eventoPersonas: String,
    val validezDias: Int,
    val descuento: Double,
    val notas: String,
    val lineas: List<LineaCotizacion>,
)
