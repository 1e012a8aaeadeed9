package com.norrorix.app.core.network

/** Resultado de cobrar una cuenta. */
sealed class ResultadoCobroCuenta {
    /**
     * Successful charge of an account, carrying the sale id and total.
     */
    data class Cobrado(val ventaId: Int, val total: Double) : ResultadoCobroCuenta()

    /** La cuenta está desactualizada. Se devuelve el estado vigente. */
    data class CuentaDesactualizada(val mensaje: String, val cuentaActual: CuentaDetalle) : ResultadoCobroCuenta()
}
