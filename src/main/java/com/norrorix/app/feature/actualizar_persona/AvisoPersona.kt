package com.norrorix.app.feature.actualizar_persona

import androidx.annotation.StringRes

/** Aviso de resultado mostrado al usuario. */
data class AvisoPersona(
    @StringRes val texto: Int = 0,
    val args: List<Any> = emptyList(),
    /** Mensaje ya resuelto como texto. */
    val mensaje: String? = null
)
