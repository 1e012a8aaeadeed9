/*
 * Holds one sale as plain immutable data: its amounts, void state and creation text, with nested
 * item and payment lists. The last four properties have defaults, so callers may omit them.
 */
package com.norrorix.app.core.network

/**
 * Generated equals and hashCode cover every constructor property, so two sales that differ only in
 * items or payments are unequal.
 */
data class VentaDetalle(
    val id: Int,
    val origen: String,
    val mesaNumero: Int?,
    val usuarioUsername: String?,
    val dispositivo: String?,
    val clienteNombre: String?,
    val tipoFactura: String,
    val subtotal: Double,
    val propina: Double,
    val descuento: Double,
    val domicilio: Double,
    val total: Double,
    val anulada: Boolean,
    val anuladaEn: String?,
    val anuladaPor: String?,
    val anuladaMotivo: String?,
    val creadoEn: String,
    val items: List<VentaItemDetalle>,
    val pagos: List<VentaPagoDetalle>,
    val propinaMetodo: String? = null,
    val nota: String? = null,
    val comprobanteId: Int? = null,
    val tieneEntrega: Boolean = false
)
