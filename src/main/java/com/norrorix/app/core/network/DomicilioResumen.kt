package com.norrorix.app.core.network

/**
 * Resumen de un domicilio abierto (la cuenta todavía no se cobra).
 *
 * @property tarifa costo de envío de la cuenta.
 * @property abiertoEn timestamp crudo de cuándo se abrió el pedido.
 * @property articulosTotal unidades sumadas de los ítems del pedido.
 * @property tieneConfirmados `true` si al menos un ítem ya está confirmado.
 * @property subtotal importe de los ítems sin el envío.
 * @property total importe total del pedido.
 */
data class DomicilioResumen(
    val id: Int,
    val numero: Int,
    val clienteNombre: String?,
    val telefono: String?,
    val direccion: String?,
    val domiciliario: String?,
    val tarifa: Double,
    val abiertoEn: String,
    val articulosTotal: Int,
    val tieneConfirmados: Boolean,
    /** `true` si hay al menos un ítem sin confirmar en la cuenta.
     *  Default `false`. */
    val tieneSinConfirmar: Boolean = false,
    val subtotal: Double,
    val total: Double,
)
