package com.norrorix.app.core.network

/** Un cierre automático de un pedido a domicilio. */
data class CierreAutomatico(
    val id: Int,
    val numero: Int,
    val clienteNombre: String?,
    val telefono: String?,
    val domiciliarioNombre: String?,
    val domiciliarioPlaca: String?,
    val totalPedido: Double,
    val pagoMetodo: String,
    val tieneFoto: Boolean,
    val evidenciaNota: String?,
    val llamadaEn: String?,
    val enCaminoEn: String?,
    val cerradaEn: String?
)
