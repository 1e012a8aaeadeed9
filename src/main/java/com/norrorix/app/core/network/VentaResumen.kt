package com.norrorix.app.core.network

/** Venta liviana para listados. */
data class VentaResumen(
    val id: Int,
    val origen: String,
    val mesaNumero: Int?,
    val usuarioUsername: String?,
    val dispositivo: String?,
    val clienteNombre: String?,
    val tipoFactura: String,
    val total: Double,
    val propina: Double,
    val anulada: Boolean,
    val creadoEn: String,
    /** Métodos de pago usados en esta venta. */
    val metodosPago: List<String>,
    /** Subtotal bruto, antes de descuentos. */
    val subtotal: Double = 0.0,
    /** Suma de descuentos aplicados a esta venta. */
    val descuento: Double = 0.0,
) {
    /** Neta = subtotal − descuentos. */
    val neta: Double get() = subtotal - descuento
}
