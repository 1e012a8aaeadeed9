package com.norrorix.app.feature.crear_recetas

import androidx.annotation.StringRes

/**
 * Aviso para mostrar al usuario.
 * [texto] es un resource id; [args] sus format args; [mensaje] un texto ya
 * formateado.
 */
data class AvisoReceta(
    @StringRes val texto: Int = 0,
    val args: List<Any?> = emptyList(),
    val mensaje: String? = null
)
