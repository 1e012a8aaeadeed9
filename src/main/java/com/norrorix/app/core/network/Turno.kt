/*
 * Holds one shift's record (when and by whom it opened, system and user totals, declarations,
 * later changes), with most fields defaulting to zero, null or empty.
 */
package com.norrorix.app.core.network

data class Turno(
    val id: Int,
    val abiertoEn: String?,
    val abiertoPor: String?,
    val cerradoEn: String?,
    val totalSistema: Double = 0.0,
    val totalUsuario: Double = 0.0,
    val diferencia: Double = 0.0,
    val resumen: ResumenTurno? = null,
    val declarado: List<DeclaracionTurno> = emptyList(),
    val totalSistemaCierre: Double? = null,
    val ajustado: Boolean = false,
    val cambiosPosteriores: List<CambioPosterior> = emptyList(),
) {
    /**
     * A shift is open only while cerradoEn is null; any close timestamp marks it closed.
     */
    val abierto get() = cerradoEn == null
}
