package com.norrorix.app.feature.configurar_mesas

/**
 * Datos de una mesa durante la edición. `posX`, `posY`, `ancho` y `alto` son
 * `var` para que el editor pueda modificarlos en sitio.
 */
data class MesaEditable(
    val id: Int,
    val numero: Int,
    val capacidad: Int,
    val abierta: Boolean,
    var posX: Double,
    var posY: Double,
    var ancho: Double,
    var alto: Double,
    var forma: String,
)
