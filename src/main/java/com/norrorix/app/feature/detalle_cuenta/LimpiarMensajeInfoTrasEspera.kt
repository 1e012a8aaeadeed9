/*
 * Waits 2500 ms, then calls limpiarMensajeInfo; if the coroutine is cancelled during the delay,
 * that call is skipped.
 */
package com.norrorix.app.feature.detalle_cuenta

import kotlinx.coroutines.delay

class LimpiarMensajeInfoTrasEspera(
    private val viewModel: DetalleCuentaViewModel,
) {
    suspend operator fun invoke() {
        delay(2500L)
        viewModel.limpiarMensajeInfo()
    }
}
