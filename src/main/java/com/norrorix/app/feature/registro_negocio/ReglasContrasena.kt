package com.norrorix.app.feature.registro_negocio

/**
 * Estado de las reglas de complejidad de contraseña en el formulario.
 */
data class ReglasContrasena(
    val largo: Boolean = false,
    val minuscula: Boolean = false,
    val mayuscula: Boolean = false,
    val numero: Boolean = false,
    val simbolo: Boolean = false,
    val sinEspacios: Boolean = false,
) {
    /**
     * True only when all six rules pass; the all-false defaults make a fresh form invalid.
     */
    val valida: Boolean
        get() = largo && minuscula && mayuscula && numero && simbolo && sinEspacios
}
