package com.norrorix.app.core.network

/** Un ingrediente de la receta de un producto. */
data class IngredienteReceta(
    /** Nombre del ingrediente del catálogo. */
    val nombre: String,
    /** Unidad de medida. */
    val unidad: String,
    /** Cuánto consume una unidad (o porción) del producto, en [unidad]. */
    val cantidad: Double,
    /** Costo de COMPRA del ingrediente (por su paquete/envase). NO es el costo por [unidad]. */
    val costoUnitario: Double,
    /** Cuántas "unidad" trae el paquete. */
    val cantidadPorUnidad: Double,
    /** % de merma/desperdicio. */
    val mermaPct: Double,
) {
    /** Costo de esta línea: cantidad usada × el costo REAL por unidad (descontando cantidadPorUnidad y merma). */
    val costoLinea: Double
        get() {
            // A zero or negative package size is treated as 1.
            val cpu = if (cantidadPorUnidad > 0) cantidadPorUnidad else 1.0
            // Merma is capped at 90%, so at most a 10× cost increase. Zero or negative merma means
            // no loss.
            val merma = minOf(mermaPct, 90.0)
            val utilizable = if (merma > 0) 1 - merma / 100 else 1.0
            // For example, costo 100, package of 10 and merma 20% give 100 / 0.8 / 10 = 12.5 per
            // unit.
            val costoPorUnidad = (if (utilizable > 0) costoUnitario / utilizable else costoUnitario) / cpu
            return costoPorUnidad * cantidad
        }
}
