package com.norrorix.app.feature.detalle_domicilio

import com.norrorix.app.core.moneda.Moneda
import com.norrorix.app.core.network.ItemDomicilio

/**
 * Estado en edición del detalle del domicilio. La tarifa se mantiene como texto
 * tal como la escribe el usuario y se convierte a número al consultarla.
 */
data class BorradorDomicilio(
    val clienteNombre: String = "",
    val telefono: String = "",
    val direccion: String = "",
    val domiciliario: String = "",
    val tarifaTexto: String = "",
    val articulos: List<ItemDomicilio> = emptyList(),
) {
    /** Tarifa del domicilio en unidades base. */
    val tarifa: Double get() = Moneda.aBase(Moneda.leerNumero(tarifaTexto))

    /** Suma de precio unitario por cantidad de cada artículo. */
    val subtotal: Double get() = articulos.sumOf { it.precioUnitario * it.cantidad }

    /** Total del domicilio: productos más tarifa. */
    val total: Double get() = subtotal + tarifa
}
