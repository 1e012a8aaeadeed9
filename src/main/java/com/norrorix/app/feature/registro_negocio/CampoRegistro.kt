package com.norrorix.app.feature.registro_negocio

/**
 * Identificadores de los campos del formulario de registro.
 */
enum class CampoRegistro {
    /**
     * The values are identifiers only and carry no label or validation.
     */
    PLAN, NEGOCIO, NOMBRE, TIPO_DOCUMENTO, DOCUMENTO, PAIS, DEPARTAMENTO, CIUDAD, DIRECCION,
    USUARIO, TELEFONO, CORREO, CONTRASENA, CONFIRMACION
}
