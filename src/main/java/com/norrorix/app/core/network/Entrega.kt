package com.norrorix.app.core.network

/**
 * Una entrega de la que el mesero es repartidor.
 *
 * [estado] es el estado de la entrega tal como lo informa el server.
 *
 * [optimista] marca una fila insertada localmente antes de que el server
 * confirme su estado real.
 */
data class Entrega(
    val id: Int,
    val domicilioId: Int?,
    val numero: Int,
    val estado: String,
    val domiciliarioNombre: String?,
    val clienteNombre: String?,
    val oferta: OfertaEntrega?,
    val optimista: Boolean = false,
)
