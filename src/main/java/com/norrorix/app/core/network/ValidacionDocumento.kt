package com.norrorix.app.core.network

/**
 * Resultado de validar un documento. [coincide] indica si el dígito
 * verificador escrito coincide; [dvEscrito] es el que se tipeó.
 */
data class ValidacionDocumento(
    val resultado: String,
    val numero: String,
    val nombre: String,
    val correo: String,
    val coincide: Boolean,
    val dvEscrito: String,
)
