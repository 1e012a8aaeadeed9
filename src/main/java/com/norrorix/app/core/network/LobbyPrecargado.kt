package com.norrorix.app.core.network

import kotlin.jvm.Volatile

/**
 * Precarga de los pisos del Lobby: [cargar] los pide y los guarda, y [tomar]
 * los entrega una sola vez.
 */
object LobbyPrecargado {
    /**
     * Volatile makes cargar's write visible to tomar on other threads.
     */
    @Volatile
    private var pisos: List<Piso>? = null

    /** Pide los pisos, los guarda para [tomar] y los devuelve. */
    suspend fun cargar(): List<Piso> {
        val cargados = LobbyApi.listarPisos()
        // A failed call leaves the previous list untouched.
        pisos = cargados
        return cargados
    }

    /** Devuelve los pisos precargados y los descarta. */
    fun tomar(): List<Piso>? = pisos.also { pisos = null }

    fun limpiar() {
        pisos = null
    }
}
