package com.norrorix.app.feature.reporte_cuentas_por_pagar

/**
 * Mensaje de aviso con texto localizable.
 *
 * O bien [texto] referencia un string `R.string.*` y [args] lo formatea, o bien [mensaje] trae
 * un detalle crudo que se muestra tal cual.
 */
data class AvisoCxp(
    val texto: Int = 0,
    val args: List<Any> = emptyList(),
    val mensaje: String? = null,
)
