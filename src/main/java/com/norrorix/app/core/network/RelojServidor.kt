package com.norrorix.app.core.network

import java.time.OffsetDateTime
import java.time.format.DateTimeParseException

/** Reloj del servidor: guarda el desfase entre el reloj local y el del servidor
 *  para calcular cuánto falta hasta un deadline del servidor. */
object RelojServidor {

    @Volatile
    private var desfaseMs = 0L

    fun anotar(servidorMs: Long) {
        // Positive when the local clock runs ahead: local 10000 and server 9000 give 1000.
        desfaseMs = System.currentTimeMillis() - servidorMs
    }

    fun ahora(): Long = System.currentTimeMillis() - desfaseMs

    /** Segundos ENTEROS que faltan hasta un deadline ISO (techo: el deadline nunca anticipa),
     *  a la escala del servidor. 0 si ya venció, falta o no se puede leer. */
    fun segundosHasta(iso: String?, ahoraMs: Long = ahora()): Int {
        if (iso.isNullOrBlank()) return 0
        val deadlineMs = try {
            OffsetDateTime.parse(iso).toInstant().toEpochMilli()
        } catch (e: DateTimeParseException) { return 0 }
        val faltaMs = deadlineMs - ahoraMs
        // Rounds up: 1001 ms left gives 2 s, exactly 1000 ms gives 1.
        return if (faltaMs <= 0) 0 else ((faltaMs + 999) / 1000).toInt()   // ceil
    }
}
