package com.norrorix.app.core.network

/** Un ingrediente del catálogo. */
data class IngredienteCatalogo(
    val id: Int,
    val nombre: String,
    val unidad: String,
    /** Costo de COMPRA por [cantidadPorUnidad] (paquete/envase). NO es costo por unidad. */
    val costo: Double,
    /** Cuántas "unidad" trae el paquete. El costo por unidad real es costo / cantidadPorUnidad / (1 - mermaPct/100). */
    val cantidadPorUnidad: Double,
    /** % de merma/desperdicio (0-100). */
    val mermaPct: Double,
    val existencia: Double,
    val existenciaMinima: Double,
)
