package com.norrorix.app.feature.registro_negocio

/** Estado visual del chequeo de disponibilidad del nombre de usuario. */
sealed interface EstadoUsuario {
    data object Vacio : EstadoUsuario
    data object Comprobando : EstadoUsuario
    data object Disponible : EstadoUsuario
    /**
     * A null sugerencia means no alternative name is offered. NoSePudo covers a failed check.
     */
    data class Tomado(val sugerencia: String?) : EstadoUsuario
    data object NoSePudo : EstadoUsuario
}
