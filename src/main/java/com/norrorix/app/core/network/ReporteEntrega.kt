package com.norrorix.app.core.network

import kotlin.Pair

/** Reporte forense de una entrega efectivamente confirmada. */
data class ReporteEntrega(
    val domiciliarioNombre: String?,
    val domiciliarioPlaca: String?,
    val confirmadaPor: String?,
    val pasos: List<Pair<String, String>>,
    val punto: PuntoEntrega?,
    val evidenciaNota: String?,
    val tieneFoto: Boolean,
)
