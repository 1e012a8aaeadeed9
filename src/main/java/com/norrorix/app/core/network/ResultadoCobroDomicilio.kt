package com.norrorix.app.core.network

/** Resultado de cobrar un domicilio. */
sealed class ResultadoCobroDomicilio {
    /**
     * Successful charge of a domicilio, carrying the sale id and total.
     */
    data class Cobrado(val ventaId: Int, val total: Double) : ResultadoCobroDomicilio()

    /** El domicilio está desactualizado. Se devuelve el estado vigente. */
    data class Desactualizado(val mensaje: String, val domicilioActual: DomicilioDetalle) : ResultadoCobroDomicilio()
}
