package com.norrorix.app.core.network

/** Nombre de negocio, NIT y pie de pagina. */
data class DatosNegocio(
    val nombre: String,
    val nit: String,
    val pie: String,
)
