/*
 * Refetches the table into mesa; any failure is swallowed, leaving the current state.
 */
package com.norrorix.app.feature.detalle_mesa

import com.norrorix.app.core.network.LobbyApi

internal suspend fun DetalleMesaViewModel.recargarMesa(mesaId: Int) {
    runCatching { LobbyApi.obtenerMesa(mesaId) }.onSuccess { mesa = it }
}
