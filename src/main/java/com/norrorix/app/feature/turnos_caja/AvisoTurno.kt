package com.norrorix.app.feature.turnos_caja

/** Aviso efímero: texto de recurso con argumentos, o un mensaje literal. */
data class AvisoTurno(
    val texto: Int = 0,
    val args: List<Any> = emptyList(),
    val mensaje: String? = null
)
