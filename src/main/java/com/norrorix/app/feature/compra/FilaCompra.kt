package com.norrorix.app.feature.compra

// ── Modelos del grid ─────────────────────────────────────────────────────

data class FilaCompra(
    val rowId: Int,
    val articuloId: Int,
    val nombre: String,
    val cantidad: Double,
    val costo: String,           // texto editable: costo por presentación
    val iva: Double,
    val vence: String,
    /** Código de unidad de la presentación. */
    val unidad: String = "UND",
    /** Cantidad base que equivale a una presentación. */
    val cantidadPorUnidad: Double = 1.0,
) {
    /**
     * Cost text that will not parse, or is negative, counts as 0. For example, cantidad 2, costo
     * "3,5" and iva 19 give a subtotal of 2 × 3.5 × 1.19 = 8.33.
     */
    val costoNum: Double get() = maxOf(0.0, numero(costo))
    /** Subtotal con IVA. */
    val subtotal: Double get() = cantidad * costoNum * (1 + iva / 100)
}
