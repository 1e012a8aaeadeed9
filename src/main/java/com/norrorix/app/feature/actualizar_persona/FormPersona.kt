package com.norrorix.app.feature.actualizar_persona

/** Estado del formulario de edición. */
data class FormPersona(
    val tipo: Int = 0,
    val tipoDocumento: String = DOC_CEDULA,
    val nit: String = "",
    val nombre: String = "",
    val nombreComercial: String = "",
    val direccion: String = "",
    val telefono: String = "",
    val email: String = "",
    val municipio: String = "",
    val esCliente: Boolean = true,
    val esProveedor: Boolean = false,
    val credito: Boolean = false,
    val fiscal: Set<String> = emptySet() // códigos de responsabilidades seleccionadas
)
