package com.norrorix.app.core.network

/** Rol de un usuario. */
data class PersonaRol(
    val id: Int,
    val username: String,
    val rol: String,
    val activo: Boolean,
    val mas: List<String>,
    val menos: List<String>,
)
