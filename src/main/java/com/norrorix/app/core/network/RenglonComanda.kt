package com.norrorix.app.core.network

/** Ítem de comanda por preparación. `estado` = el estado de ESE ítem. */
data class RenglonComanda(
    val id: Int,
    val producto: String,
    val cantidad: Double,
    val comentario: String?,
    val adicionales: List<String>,
    val estado: String,
    val listoEn: String,
    val entregadoEn: String,
)
