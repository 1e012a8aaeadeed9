package com.norrorix.app.core.network

/** Resultado de cobrar una mesa. */
sealed class ResultadoCobro {
    /**
     * Successful charge of a table, carrying the sale id and total.
     */
    data class Cobrado(val ventaId: Int, val total: Double) : ResultadoCobro()
    /** La mesa está desactualizada. Se devuelve el estado vigente. */
    data class MesaDesactualizada(val mensaje: String, val mesaActual: MesaDetalle) : ResultadoCobro()
}
