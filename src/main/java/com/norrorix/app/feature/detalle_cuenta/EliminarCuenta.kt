/*
 * Deletes the account on the backend. onDone runs only after success; a failure sets the error
 * message instead.
 */
package com.norrorix.app.feature.detalle_cuenta

import com.norrorix.app.core.network.CajaRapidaApi

internal suspend fun DetalleCuentaViewModel.eliminarCuenta(
    id: Int,
    onDone: () -> Unit,
) {
    try {
        CajaRapidaApi.eliminarCuenta(id)
        onDone()
    } catch (e: CajaRapidaApi.ApiException) {
        mensajeErrorAgregar = e.message
    } finally {
        // Runs on success and on failure, so deletion can be requested again.
        eliminando = false
    }
}
