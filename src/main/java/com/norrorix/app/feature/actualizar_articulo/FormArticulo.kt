package com.norrorix.app.feature.actualizar_articulo

/**
 * Borrador del formulario de artículo.
 */
data class FormArticulo(
    val nombre: String = "",
    val categoria: String = "",
    val producto: Boolean = false,
    val base: Boolean = false,
    val elaborado: Boolean = false,
    val insumo: Boolean = false,
    val unidad: String = "",
    val costo: String = "0",
    val precioVenta: String = "0",
    val referencia: String = "",
    val cantidadPorUnidad: String = "1",
    val merma: String = "0",
    val existencia: String = "0",
    val existenciaMinima: String = "0",
    val lugar: String = "",
    val impuesto: String = "no",
    val activo: Boolean = true,
    val preparado: Boolean = false,
    val rendimiento: String = "1",
    val tiempo: String = "0",
    val equipo: String = "",
    val modo: String = "",
    val mostrarCarta: Boolean = false,
    val ordenCarta: String = "0",
    val descripcionCarta: String = ""
) {
    /** Se muestra solo si producto. */
    val verPrecio get() = producto
    /** Se muestra si producto o elaborado. */
    val verPreparado get() = producto || elaborado
    /** Se muestra si base o elaborado. */
    val verMerma get() = base || elaborado
    /** Receta/ficha: solo si producto o elaborado y preparado. */
    val verRecetaYFicha get() = (producto || elaborado) && preparado
    /** Carta: solo si producto. */
    val verCarta get() = producto
}
