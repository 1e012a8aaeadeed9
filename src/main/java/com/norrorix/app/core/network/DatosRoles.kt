package com.norrorix.app.core.network

/** Roles, eventos, personas y cambios de migracion. */
data class DatosRoles(
    val roles: List<Rol>,
    val eventos: List<EventoCatalogo>,
    val personas: List<PersonaRol>,
    val migracion: List<CambioMigracion>,
)
