package com.norrorix.app.core.network

// Un producto del inventario con sus totales
data class ArticuloInventario(
    val id: Int,
    val nombre: String,
    val referencia: String?,
    val tipos: TiposArticulo,
    val unidad: String,
    val existencia: Double,
    val existenciaMinima: Double,
    val costo: Double,
    val precioVenta: Double,
    val lugar: String?,
    val activo: Boolean,
    val categoria: String = "",
    // Cuantos productos base trae cada unidad que se vende
    val cantidadPorUnidad: Double = 1.0,
) {
    // Totales calculados sobre las presentaciones en existencia
    val totalCosto: Double =
        r2(presentaciones * costo)
    val totalVenta: Double =
        r2(presentaciones * precioVenta)
    val utilidad: Double =
        r2(totalVenta - totalCosto)

    /**
     * Getter without a backing field, so the totals above can use it during construction. A zero
     * or negative cantidadPorUnidad counts as 1, e.g. existencia 24, 12 per unit: 2.
     */
    private val presentaciones: Double
        get() = existencia / if (cantidadPorUnidad > 0) cantidadPorUnidad else 1.0
}
