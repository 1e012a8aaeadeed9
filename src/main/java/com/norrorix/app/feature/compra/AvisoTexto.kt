package com.norrorix.app.feature.compra

/** Texto de un aviso de la compra. */
sealed interface AvisoTexto {
    /** Recurso de texto, con sus argumentos. */
    data class Res(val texto: Int, val args: List<Any> = emptyList()) : AvisoTexto
    /** Texto ya resuelto. */
    data class Plano(val texto: String) : AvisoTexto
    /** Partes unidas por [separador]. */
    data class Unidos(val partes: List<AvisoTexto>, val separador: String = ", ") : AvisoTexto
}
