package com.norrorix.app.feature.detalle_domicilio

import com.norrorix.app.core.network.DomiciliosApi
import com.norrorix.app.core.network.ResultadoCobroDomicilio

/**
 * A delivery is charged without tip: propina goes as 0.0 with no method.
 */
internal suspend fun DetalleDomicilioViewModel.enviarCobroRequest(
    estado: EstadoModalCobroDomicilio,
    tipo: String,
    montos: MontosCobroDomicilio,
    imprimir: Boolean,
) {
    try {
        // If cobradoCallback is null, a successful charge triggers nothing here.
        when (
            val resultado = DomiciliosApi.cobrar(
                domicilioId = estado.domicilioId,
                tipoFactura = tipo,
                pagos = montos.pagos,
                propina = 0.0,
                propinaMetodo = "",
                descuento = montos.descuento,
                domicilio = montos.domicilioCobrado,
                subtotalEsperado = estado.subtotalArticulosBase,
                imprimir = imprimir,
            )
        ) {
            is ResultadoCobroDomicilio.Cobrado -> cobradoCallback?.invoke()
            is ResultadoCobroDomicilio.Desactualizado -> {
                // El pedido quedó desactualizado: se adopta el actual, se vacían
                // los pagos y se muestra el mensaje para repetir el cobro.
                adoptarDetalle(resultado.domicilioActual, actualizarBorradorEntero = true)
                mensajeError = resultado.mensaje
            }
        }
    } catch (e: DomiciliosApi.ApiException) {
        // Only ApiException is caught; any other exception reaches the caller.
        mensajeError = e.message
    }
}
