/*
 * Holds one record of client, event and money fields plus LineaCotizacion entries, with
 * value-based equals and copy.
 */
package com.norrorix.app.core.network

/**
 * Fields after venceEl have defaults and may be omitted: validezDias becomes 15, subtotal and
 * descuento 0.0, lineas empty, pendiente false.
 */
data class Cotizacion(
    val id: Int, val numero: Int, val numeroTexto: String, val estado: String,
    val estadoVisible: String, val clienteNombre: String, val clienteTelefono: String,
    val eventoNombre: String, val eventoFecha: String?, val eventoPersonas: Int?,
    val total: Double, val emitidaEl: String?, val venceEl: String?,
    val clienteDocumento: String = "", val personaId: Int? = null,
    val eventoLugar: String = "", val validezDias: Int = 15, val notas: String = "",
    val subtotal: Double = 0.0, val descuento: Double = 0.0, val usuario: String? = null,
    val lineas: List<LineaCotizacion> = emptyList(),
    val pendiente: Boolean = false
)
