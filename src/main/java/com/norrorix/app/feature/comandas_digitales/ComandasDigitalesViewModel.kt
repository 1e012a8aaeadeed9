package com.norrorix.app.feature.comandas_digitales

import com.norrorix.app.core.network.ComandaDigital
import com.norrorix.app.core.network.RelojServidor
import com.norrorix.app.core.network.RenglonComanda

import java.time.OffsetDateTime

/**
 * Position defines progression for siguienteEstado and estadoDerivado, so order matters.
 */
val ESTADOS_COMANDA = listOf("pendiente", "preparacion", "listo", "entregado")

/**
 * Returns null for the last or unknown states, so listo gives entregado and entregado gives null.
 */
fun siguienteEstado(estado: String): String? =
    ESTADOS_COMANDA.indexOf(estado).takeIf { it >= 0 }?.let { ESTADOS_COMANDA.getOrNull(it + 1) }

// The order as a whole is as far along as its least advanced line; unknown states count as the first one.
fun estadoDerivado(estados: List<String>): String {
    // An order with no lines counts as pendiente.
    if (estados.isEmpty()) return ESTADOS_COMANDA.first()
    return estados.minBy { ESTADOS_COMANDA.indexOf(it).coerceAtLeast(0) }
}

// Blank or unparseable timestamps yield null.
fun leerSello(iso: String?): OffsetDateTime? =
    iso?.takeIf { it.isNotBlank() }?.let { runCatching { OffsetDateTime.parse(it) }.getOrNull() }

fun ComandaDigital.minutosEsperando(ahoraMs: Long = RelojServidor.ahora()): Long {
    val pedido = leerSello(creadoEn) ?: return 0
    // Counts whole minutes rounded down, and never below zero, so 150000 ms gives 2.
    return ((ahoraMs - pedido.toInstant().toEpochMilli()) / 60_000).coerceAtLeast(0)
}

// Latest delivered (or ready, if the order isn't delivered yet) timestamp among the lines.
fun ComandaDigital.selloDeCierre(): OffsetDateTime? =
    items.mapNotNull { leerSello(if (estado == "entregado") it.entregadoEn else it.listoEn) }.maxOrNull()
