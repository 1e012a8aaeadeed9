package com.norrorix.app.core.tutorial

/**
 * Identifica cada sección de la app que tiene un tutorial contextual de primer uso.
 */
enum class SeccionTutorial(val clave: String) {
    /**
     * Keys are stored on the device, so renaming one shows that tutorial again.
     */
    LOBBY("tutorial_lobby"),
    DETALLE_MESA("tutorial_detalle_mesa"),
    DOMICILIOS("tutorial_domicilios"),
    MOSTRADOR("tutorial_mostrador"),
    TURNOS_CAJA("tutorial_turnos_caja")
}
