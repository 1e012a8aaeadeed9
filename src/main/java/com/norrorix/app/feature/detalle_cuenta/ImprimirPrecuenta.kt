/*
 * Sends the pre-bill to the printer, reporting success as an info message and failure as an error
 * message.
 */
package com.norrorix.app.feature.detalle_cuenta

import com.norrorix.app.core.network.CajaRapidaApi

internal suspend fun DetalleCuentaViewModel.imprimirPrecuenta(id: Int) {
    try {
        CajaRapidaApi.imprimirPrecuenta(id)
        mensajeInfo = "Cuenta enviada a la impresora."
    } catch (e: CajaRapidaApi.ApiException) {
        mensajeErrorAgregar = e.message
    } finally {
        // Reset in every outcome; while it is set, the view model refuses another print request.
        imprimiendoPrecuenta = false
    }
}
