package com.norrorix.app.core.network

/** Si hay impresora y en qué lugar. */
data class ResultadoImpresion(
    val hayImpresora: Boolean,
    val lugar: String?
)
