package com.norrorix.app.feature.detalle_domicilio

import com.norrorix.app.core.network.DomiciliosApi
import com.norrorix.app.core.network.EntregasEnVivo

internal suspend fun DetalleDomicilioViewModel.eliminarDomicilioRequest(id: Int, alTerminar: () -> Unit) {
    try {
        DomiciliosApi.eliminar(id)
        // alTerminar runs only when eliminar returns without throwing.
        alTerminar()
    } catch (e: DomiciliosApi.ApiException) {
        // tiene_domiciliario: el pedido tiene una entrega a domicilio viva. En vez
        // de un mensaje crudo, se recargan las entregas y se pide cancelarla primero.
        if (e.codigo == "tiene_domiciliario") {
            EntregasEnVivo.recargarEnSilencio()
            pidiendoCancelarPrimero = true
        } else {
            mensajeError = e.message
        }
    } finally {
        // Runs after success or any failure, so eliminando is always cleared.
        eliminando = false
    }
}
