package com.norrorix.app

// Estado del arranque de la app: resolviendo, listo con su destino o sin conexion.
internal sealed interface ArranqueEstado {
    /**
     * Only Listo carries data, the route to open; the other states carry none.
     */
    data class Listo(val destino: String) : ArranqueEstado
    data object Resolviendo : ArranqueEstado
    data object SinConexion : ArranqueEstado
}
