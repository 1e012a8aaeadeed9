package com.norrorix.app.core.network

import java.util.concurrent.ConcurrentHashMap

/**
 * Últimos detalles de mesas vistos en este proceso, por id de mesa.
 */
object MesasVistas {
    private val porId = ConcurrentHashMap<Int, MesaDetalle>()

    fun recordar(mesa: MesaDetalle) {
        // Last write per id wins.
        porId[mesa.id] = mesa
    }

    /**
     * Null if never recorded or since limpiar.
     */
    fun ultima(mesaId: Int): MesaDetalle? = porId[mesaId]

    fun limpiar() {
        porId.clear()
    }
}
