package com.norrorix.app.core.network

import android.os.SystemClock
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Marcas locales de pedidos ya tomados.
 */
object DomiciliosTomados {
    // Tiempo durante el cual un id marcado se conserva aunque todavía no
    // aparezca en la lista en espera.
    private const val GRACIA_MS = 60_000L

    private val _ids = MutableStateFlow<Set<Int>>(emptySet())
    val ids: StateFlow<Set<Int>> = _ids.asStateFlow()
    private val marcadoEn = ConcurrentHashMap<Int, Long>()

    fun marcar(nuevos: Collection<Int>) {
        if (nuevos.isEmpty()) return
        // elapsedRealtime is monotonic, so wall-clock changes don't stretch or cut the grace
        // period.
        val ahora = SystemClock.elapsedRealtime()
        nuevos.forEach { marcadoEn[it] = ahora }
        // Timestamps are written first, so a published id already has its time.
        _ids.value = _ids.value + nuevos
    }

    fun conservarSolo(enEspera: Collection<Int>) {
        val actual = _ids.value
        if (actual.isEmpty()) return
        val esperados = enEspera.toSet()
        val ahora = SystemClock.elapsedRealtime()
        // An id stays while it is in espera or was marked under 60 s ago; an id with no timestamp
        // counts as marked at 0, so only espera keeps it.
        val conservados = actual.filterTo(mutableSetOf()) { id ->
            id in esperados || ahora - (marcadoEn[id] ?: 0L) < GRACIA_MS
        }
        if (conservados.size == actual.size) return
        // Prune ids dropped from the "tomados" set so the timestamp map doesn't
        // accumulate indefinitely.
        marcadoEn.keys.retainAll(conservados)
        _ids.value = conservados
    }

    fun limpiar() {
        marcadoEn.clear()
        _ids.value = emptySet()
    }
}
