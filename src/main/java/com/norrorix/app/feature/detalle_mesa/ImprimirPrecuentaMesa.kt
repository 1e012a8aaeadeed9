/*
 * Sends the table's pre-bill to the printer, reporting success or the API error;
 * imprimiendoPrecuenta is always cleared so the button unlocks.
 */
package com.norrorix.app.feature.detalle_mesa

import com.norrorix.app.core.network.LobbyApi

internal suspend fun DetalleMesaViewModel.imprimirPrecuentaMesa(mesaId: Int) {
    try {
        LobbyApi.imprimirPrecuenta(mesaId)
        mensajeInfo = "Cuenta enviada a la impresora."
    } catch (e: LobbyApi.ApiException) {
        mensajeErrorAgregar = e.message
    } finally {
        imprimiendoPrecuenta = false
    }
}
