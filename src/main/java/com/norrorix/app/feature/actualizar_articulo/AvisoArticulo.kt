package com.norrorix.app.feature.actualizar_articulo

import androidx.annotation.StringRes

/**
 * Aviso de un solo uso de la pantalla. [texto] es `0` cuando se usa un texto ([mensaje]) en vez
 * de un recurso.
 */
data class AvisoArticulo(
    @StringRes val texto: Int = 0,
    val args: List<Any> = emptyList(),
    val argsRes: List<Int> = emptyList(),
    val mensaje: String? = null,
)
