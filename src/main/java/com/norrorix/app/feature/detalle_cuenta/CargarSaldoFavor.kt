/*
 * Fetches the client's prepaid balance and puts it into the payment modal.
 */
package com.norrorix.app.feature.detalle_cuenta

import com.norrorix.app.core.network.PagoAnticipadoApi
import com.norrorix.app.feature.detalle_mesa.EstadoModalCobro

internal suspend fun DetalleCuentaViewModel.cargarSaldoFavor(
    clienteNombre: String,
    estado: EstadoModalCobro,
) {
    val saldo = PagoAnticipadoApi.saldoDe(clienteNombre)
    // Nothing is written if the balance is not positive, or if this exact modal was closed or
    // replaced during the fetch.
    if (saldo > 0 && estadoCobro === estado) {
        estado.actualizarSaldoFavor(saldo)
    }
}
