package com.norrorix.app.feature.flujo_ventas

/**
 * Granularidad de la vista; [clave] es su identificador en texto.
 */
enum class ModoFlujo(val clave: String) {
    /**
     * cargar() has no else branch, so a new constant needs one there.
     */
    DIA("dia"),           // por día del rango
    SEMANA("semana"),     // por día de semana
    HORA("hora"),         // por hora de un día
}
