package com.norrorix.app.feature.crear_recetas

/**
 * cantidad and precioAdicional stay as text so partial input survives editing.
 */
data class FilaReceta(
    val ingredienteId: Int,
    val nombre: String,
    val unidad: String,
    val cantidad: String,
    /** tipo del uso de la fila, p. ej. "seleccionable". */
    val tipo: String,
    /** texto editable del precio adicional; se lee con [numero]. */
    val precioAdicional: String,
    val costoUnitario: Double,
    val cantidadPorUnidad: Double,
    val mermaPct: Double,
    /** existencia de este ingrediente. */
    val existencia: Double,
)
