package com.norrorix.app.feature.registro_negocio

/**
 * País con su indicativo telefónico, para el wizard de registro.
 */
data class Pais(
    val iso2: String,        // ISO 3166-1 alpha-2
    val indicativo: String,  // prefijo telefónico del país
    val nombre: String,
)
