package com.norrorix.app.feature.detalle_domicilio

import com.norrorix.app.core.network.DomiciliosApi
import com.norrorix.app.core.network.ResultadoCobroDomicilio

/**
 * montoEfectivo is always sent as 0.0 and turnoId as null.
 */
private suspend fun DetalleDomicilioViewModel.enviarCobroRequest(
    estado: EstadoModalCobroDomicilio,
    tipo: String,
    montos: MontosCobroDomicilio,
    imprimir: Boolean,
) {
    try {
        // If cobradoCallback is null, a successful charge triggers nothing here.
        when (
            val resultado = DomiciliosApi.cobrar(
                id = estado.domicilioId,
                tipo = tipo,
                pagos = montos.pagos,
                montoEfectivo = 0.0,
                turnoId = null,
                descuento = montos.descuento,
                domicilioCobrado = montos.domicilioCobrado,
                subtotalArticulos = estado.subtotalArticulosBase,
                imprimir = imprimir,
            )
        ) {
            is ResultadoCobroDomicilio.Cobrado -> cobradoCallback?.invoke()
            is ResultadoCobroDomicilio.Desactualizado -> {
                // El pedido quedó desactualizado: se adopta el actual, se vacían
                // los pagos y se muestra el mensaje para repetir el cobro.
                adoptarDetalle(resultado.domicilioActual, vaciarPagos = true)
                mensajeError = resultado.mensaje
            }
        }
    } catch (e: DomiciliosApi.ApiException) {
        // Only ApiException is caught; any other exception reaches the caller.
        mensajeError = e.message
    }
}
