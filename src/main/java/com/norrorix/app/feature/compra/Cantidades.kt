package com.norrorix.app.feature.compra

import java.math.BigDecimal
import kotlin.math.abs
import kotlin.math.roundToLong

/**
 * Cantidades por peso:
 *  · La UNIDAD decide el modo: las presentaciones a granel (GR, ML) se piden
 *    por PESO/VOLUMEN; todo lo demás se cuenta en unidades enteras (>= 1).
 *  · En modo peso se acepta un entero, un decimal con coma ("0,75") o un valor
 *    con "." de miles ("1.500"), que se divide por la cantidad por unidad.
 *    Se almacena en la unidad de la presentación.
 */
object Cantidades {

    private val POR_PESO = setOf("GR", "ML")
    private val ENTERO = Regex("""^\d+$""")
    private val CON_COMA = Regex("""^\d+,\d+$""")
    /**
     * Needs at least one thousands group, so "1.500" matches here but "1.5" and "1500" do not.
     */
    private val GRAMOS = Regex("""^\d{1,3}(\.\d{3})+$""")

    /** La unidad se pide por peso/volumen (GR / ML). */
    fun porPeso(unidad: String): Boolean = unidad.trim().uppercase() in POR_PESO

    /** Redondeo a 3 decimales (evita ruido de coma flotante). */
    fun redondear(n: Double): Double = (n * 1000).roundToLong() / 1000.0

    /**
     * Un valor tipeado en las unidades de la presentación. NULL si el texto no
     * calza o el valor no es positivo.
     */
    fun parsear(texto: String, cantidadPorUnidad: Double): Double? {
        val s = texto.replace(Regex("""\s+"""), "")
        val valor = when {
            ENTERO.matches(s) -> s.toDouble()
            CON_COMA.matches(s) -> s.replace(',', '.').toDouble()
            // For example, "1.500" with cantidadPorUnidad 500 gives 1500 / 500 = 3.0
            // presentations.
            GRAMOS.matches(s) -> s.replace(".", "").toDouble() / presentacion(cantidadPorUnidad)
            else -> return null
        }
        // This rejects "0" and "0,0". No pattern allows a sign, so negatives never reach here.
        if (valor <= 0) return null
        return redondear(valor)
    }

    /** Entrada de usuario en las unidades de la presentación. */
    fun leer(texto: String, unidad: String, cantidadPorUnidad: Double): Double? =
        if (porPeso(unidad)) parsear(texto, cantidadPorUnidad)
        else texto.trim().toIntOrNull()?.takeIf { it >= 1 }?.toDouble()

    /**
     * Below 1000 a leading "0." keeps the GRAMOS shape, so 750 gives "0.750" and 2500 gives
     * "2.500".
     */
    private fun conPuntoDeMiles(entero: Long): String =
        if (entero < 1000) "0." + entero.toString().padStart(3, '0')
        else entero.toString().reversed().chunked(3).joinToString(".").reversed()

    /** Texto del recibo, en las unidades de la presentación. */
    fun formatear(presentaciones: Double, cantidadPorUnidad: Double): String {
        // Whole counts print with no decimals, so 3.0 gives "3".
        if (presentaciones == Math.rint(presentaciones)) return presentaciones.toLong().toString()
        val enBase = presentaciones * presentacion(cantidadPorUnidad)
        // For example, 1.5 presentations of 500 makes 750 base units and prints "0.750", which
        // parsear reads back as 1.5.
        return if (abs(enBase - Math.rint(enBase)) < 0.000001) {
            conPuntoDeMiles(Math.rint(enBase).toLong())
        } else {
            BigDecimal(presentaciones.toString()).stripTrailingZeros().toPlainString()
                .replace('.', ',')
        }
    }

    /**
     * A cantidadPorUnidad of zero or less counts as 1, so the division never uses zero.
     */
    private fun presentacion(cantidadPorUnidad: Double): Double =
        if (cantidadPorUnidad > 0) cantidadPorUnidad else 1.0
}
