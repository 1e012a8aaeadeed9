package com.norrorix.app.feature.cotizaciones

import com.norrorix.app.R

/** Slugs de filtro por estado ("" = todas). */
val FILTROS_ESTADO = listOf("", "pendiente", "aceptada", "rechazada", "vencida")

/**
 * Any unrecognized slug, not only "pendiente", maps to the pending label; the empty slug means
 * all.
 */
fun textoEstado(estado: String): Int = when (estado) {
    "aceptada" -> R.string.cot_estado_aceptada
    "rechazada" -> R.string.cot_estado_rechazada
    "vencida" -> R.string.cot_estado_vencida
    "" -> R.string.cot_filtro_todas
    else -> R.string.cot_estado_pendiente
}
