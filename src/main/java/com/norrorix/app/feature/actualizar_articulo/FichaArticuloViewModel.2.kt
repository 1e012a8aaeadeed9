package com.norrorix.app.feature.actualizar_articulo

import com.norrorix.app.R
import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Each pair is listed in both directions, so checking either type finds the conflict.
 */
internal val INCOMPATIBLES: Map<String, List<String>> =
    mapOf(
        "producto" to listOf("base", "insumo"),
        "base" to listOf("producto", "elaborado"),
        "elaborado" to listOf("base", "insumo"),
        "insumo" to listOf("producto", "elaborado"),
    )

// cantidadPorUnidad = N «unidades base» por unidad de venta. Defensivo: si viene
// absurdo (<=0 / NaN) se trata como 1 (unidad directa — mismo número).
private fun presentacion(cantidadPorUnidad: Double): Double =
    if (cantidadPorUnidad > 0.0 && !cantidadPorUnidad.isNaN()) cantidadPorUnidad else 1.0

/**
 * Pura: unidad de venta → unidad base.
 * `base = valor × cant` (3 decimales, sin notación científica, sin ceros sobrantes).
 * `cant ≤ 0`/inválido se trata como 1 (unidad directa — mismo número).
 */
fun aUnidadBase(
    valor: String,
    cantidadPorUnidad: String,
): String {
    // A comma is read as the decimal point; text that doesn't parse counts as 0.
    val v = valor.trim().replace(',', '.').toDoubleOrNull() ?: 0.0
    // Unparseable text counts as 1, the same as a direct unit.
    val cant = cantidadPorUnidad.trim().replace(',', '.').toDoubleOrNull() ?: 1.0
    val base = v * presentacion(cant)
    // BigDecimal(Double) takes the exact binary value before rounding half-up to 3 decimals;
    // toPlainString keeps stripped whole numbers like 10 (scale -1) from printing as 1E+1.
    // Example: "2,5" and "4" give "10".
    return BigDecimal(base)
        .setScale(3, RoundingMode.HALF_UP)
        .stripTrailingZeros()
        .toPlainString()
}

/**
 * Pura: unidad base → unidad de venta (inversa de [aUnidadBase]).
 * Divide por [cantidadPorUnidad] (= cant). `cant ≤ 0`/inválido → trata como 1.
 */
fun desdeUnidadBase(
    base: Double,
    cantidadPorUnidad: Double,
): Double = base / presentacion(cantidadPorUnidad)

/* ----------------------------------------------------------------- helpers */

internal fun nombreTipo(tipo: String): Int =
    when (tipo) {
        "producto" -> R.string.aa_producto
        "base" -> R.string.aa_base
        "elaborado" -> R.string.aa_elaborado
        else -> R.string.aa_insumo
    }

/**
 * Any unrecognised tipo falls through to insumo.
 */
internal fun FormArticulo.conTipo(
    tipo: String,
    valor: Boolean,
): FormArticulo =
    when (tipo) {
        "producto" -> copy(producto = valor)
        "base" -> copy(base = valor)
        "elaborado" -> copy(elaborado = valor)
        else -> copy(insumo = valor)
    }

internal fun FormArticulo.tiene(tipo: String): Boolean =
    when (tipo) {
        "producto" -> producto
        "base" -> base
        "elaborado" -> elaborado
        else -> insumo
    }
