/*
 * Suspends for 2500 ms, then calls limpiarMensajeInfo; if the coroutine is cancelled during the
 * wait, that call is skipped.
 */
package com.norrorix.app.feature.detalle_mesa

import kotlinx.coroutines.delay

internal suspend fun limpiarMensajeInfoTrasEspera(viewModel: DetalleMesaViewModel) {
    delay(2500)
    viewModel.limpiarMensajeInfo()
}
