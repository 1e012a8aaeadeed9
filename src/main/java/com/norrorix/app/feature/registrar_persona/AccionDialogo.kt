/*
 * Lists the three actions a DialogoRegistro can carry in its accion field.
 */
package com.norrorix.app.feature.registrar_persona

enum class AccionDialogo {
    REGISTRAR,
    USAR_DATOS,
    LIMPIAR,
}
