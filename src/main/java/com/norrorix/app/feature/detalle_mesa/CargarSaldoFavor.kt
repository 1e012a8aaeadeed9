package com.norrorix.app.feature.detalle_mesa

import com.norrorix.app.core.network.PagoAnticipadoApi

/**
 * Only a positive balance reaches the modal; zero or negative leaves its state unchanged.
 */
internal suspend fun DetalleMesaViewModel.cargarSaldoFavor(clienteNombre: String, estado: EstadoModalCobro) {
    val saldo = PagoAnticipadoApi.saldoDe(clienteNombre)
    // Solo se aplica si el modal de cobro sigue siendo el mismo que pidió el saldo.
    if (saldo.toDouble() > 0.0 && estadoCobro === estado) {
        estado.actualizarSaldoFavor(saldo.toDouble())
    }
}
