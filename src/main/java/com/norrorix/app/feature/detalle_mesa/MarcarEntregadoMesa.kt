/*
 * Marks the table delivered, and the returned count picks the message: above zero means items left
 * the kitchen board, zero means nothing was pending. entregando is always reset.
 */
package com.norrorix.app.feature.detalle_mesa

import com.norrorix.app.core.network.LobbyApi

internal suspend fun DetalleMesaViewModel.marcarEntregadoMesa(mesaId: Int) {
    try {
        val n = LobbyApi.marcarEntregado(mesaId)
        mensajeInfo = if (n > 0) "Pedido entregado. Sale del tablero de cocina."
        else "La cocina ya no tenía nada pendiente de esta mesa."
    } catch (e: LobbyApi.ApiException) {
        mensajeErrorAgregar = e.message
    } finally {
        entregando = false
    }
}
