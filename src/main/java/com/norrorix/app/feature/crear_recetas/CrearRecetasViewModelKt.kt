package com.norrorix.app.feature.crear_recetas

import java.math.BigDecimal
import kotlin.math.min

/** Numero tolerante a coma decimal. */
fun numero(s: String): Double = s.trim().replace(',', '.').toDoubleOrNull() ?: 0.0

/** Costo de una linea: costo unitario / cantidad por unidad × cantidad usada, con la
 *  merma (tope 90 %): el costo se divide por el factor NETO, asi que la merma lo encarece. */
fun costoDeLinea(f: FilaReceta): Double {
    val porUnidad = f.costoUnitario
    // Zero or NaN would divide by zero, so it counts as 1.
    val rinde = if (f.cantidadPorUnidad == 0.0 || f.cantidadPorUnidad.isNaN()) 1.0 else f.cantidadPorUnidad
    // Capping at 90 keeps factorNeto at 0.1 or more; zero or negative merma leaves the cost
    // unchanged.
    val mermaPct = min(f.mermaPct, 90.0)
    val factorNeto = if (mermaPct > 0.0) 1 - mermaPct / 100 else 1.0
    val costoNeto = if (factorNeto > 0.0) porUnidad / factorNeto else porUnidad
    // Example: cost 10, merma 20 %, rinde 1000, cantidad "200": 10 / 0.8 / 1000 × 200 = 2.5.
    return costoNeto / rinde * numero(f.cantidad)
}

/** Costo total = suma del costo de cada linea. */
fun costoTotal(receta: List<FilaReceta>): Double =
    receta.sumOf { costoDeLinea(it) }

/** Cuantas veces alcanza la existencia para la receta: el minimo de existencia / cantidad entre
 *  las filas con cantidad > 0; null si ninguna fila tiene cantidad. */
fun rindeAhora(receta: List<FilaReceta>): Double? {
    // Blank or unreadable cantidad reads as 0.0, so that row is skipped.
    val conUso = receta.filter { numero(it.cantidad) > 0.0 }
    if (conUso.isEmpty()) return null
    // Example: existencia 10 and cantidad "4" gives 2.5.
    return conUso.minOf { it.existencia / numero(it.cantidad) }
}

/** Quita los decimales que salgan en cero para que el 6 de 6.0 se muestre sin decimales mientras un 6.5 si. */
internal fun sinCeros(d: Double): String =
    BigDecimal(d.toString()).stripTrailingZeros().toPlainString()

/** Firma de la receta: por fila, en orden, ID, cantidad sin espacios, tipo y precio adicional. */
internal fun firma(receta: List<FilaReceta>): List<List<Any>> =
    receta.map { listOf<Any>(it.ingredienteId, it.cantidad.trim(), it.tipo, numero(it.precioAdicional)) }
