@file:JvmName("CierresAutomaticosViewModelKt")

package com.norrorix.app.feature.cierres_automaticos

import com.norrorix.app.core.network.CierreAutomatico

import java.time.Duration
import java.time.LocalDateTime

/** Minutos entre la salida (o la llamada) del repartidor y el cierre; null si faltan los tiempos. */
fun CierreAutomatico.duracionMin(): Long? {
    val inicio = leerFecha(enCaminoEn ?: llamadaEn) ?: return null
    val fin = leerFecha(cerradaEn) ?: return null
    // Negative spans clamp to 0; e.g. 10:00 to 10:45 gives 45.
    return Duration.between(inicio, fin).toMinutes().coerceAtLeast(0)
}

fun CierreAutomatico.conEvidencia(): Boolean =
    tieneFoto || evidenciaNota != null

fun leerFecha(iso: String?): LocalDateTime? =
    iso?.let { runCatching { LocalDateTime.parse(it.take(19)) }.getOrNull() }
