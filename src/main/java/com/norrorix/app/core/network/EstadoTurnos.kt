/*
 * Holds one nullable Turno next to a list of Turno values named cerrados.
 */
package com.norrorix.app.core.network

data class EstadoTurnos(
    val turno: Turno?,
    val cerrados: List<Turno>,
)
