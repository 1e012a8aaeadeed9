package com.norrorix.app.feature.roles_eventos

import androidx.annotation.StringRes

/**
 * Eventos de UI ("flash") de Roles: recurso de string con args + mensaje suelto.
 */
data class AvisoRoles(
    @StringRes val texto: Int = 0,
    val args: List<Any> = emptyList(),
    val mensaje: String? = null
)
