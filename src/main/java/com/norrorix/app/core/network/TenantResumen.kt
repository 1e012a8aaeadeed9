package com.norrorix.app.core.network

/** Resumen de un negocio (tenant). */
data class TenantResumen(
    val id: Int,
    val nombre: String,
    val negocioNombre: String,
    val contactoNombre: String,
    val plan: String,
    val activo: Boolean,
)
