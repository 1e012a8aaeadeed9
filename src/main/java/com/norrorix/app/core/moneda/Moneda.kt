package com.norrorix.app.core.moneda

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.norrorix.app.core.network.ConfiguracionApi
import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.roundToLong
import kotlin.math.ulp

/**
 * Formateador de monedas de la app. Los valores se guardan en la moneda BASE y se
 * CONVIERTEN a la moneda DESTINO configurada al mostrar.
 *
 *   valor visualizado = valor base × tasa
 *   valor base        = valor visualizado ÷ tasa
 *
 * `formatear(valorBase)` recibe el valor en la moneda base y devuelve el texto a
 * mostrar: convierte, separa miles y decimales y agrega el símbolo. Por defecto todo
 * queda en pesos colombianos: tasa 1.
 */
object Moneda {

    // ── ESTADO de moneda: base, destino, tasa (1 unidad de base en destino) y decimales ──
    // Guardado como estado de Compose para que las pantallas se actualicen al cambiar.
    private var base: String by mutableStateOf(POR_DEFECTO)
    private var destino: String by mutableStateOf(POR_DEFECTO)
    private var tasa: Double by mutableDoubleStateOf(1.0)
    private var decimalesConfig: Int? by mutableStateOf(null) // null = desde catálogo

    /** Catálogo de monedas soportadas con sus formatos. Códigos ISO-4217. */
    data class Info(
        val codigo: String,
        val nombre: String,
        val simbolo: String,
        val decimales: Int,
        val miles: Char,
        val decimal: Char,
    )

    private const val POR_DEFECTO = "COP"

    /**
     * associateBy keeps insertion order, which catalogo() relies on for the selector.
     */
    private val MONEDAS = listOf(
        Info("COP", "Peso colombiano", "$", 0, '.', ','),
        Info("USD", "Dólar estadounidense", "US$", 2, ',', '.'),
        Info("EUR", "Euro", "€", 2, '.', ','),
        Info("VES", "Bolívar venezolano", "Bs", 2, '.', ','),
        Info("MXN", "Peso mexicano", "MX$", 2, ',', '.'),
        Info("ARS", "Peso argentino", "AR$", 2, '.', ','),
        Info("CLP", "Peso chileno", "CL$", 0, '.', ','),
        Info("PEN", "Sol peruano", "S/", 2, ',', '.'),
        Info("BRL", "Real brasileño", "R$", 2, '.', ','),
        Info("PAB", "Balboa panameño", "B/.", 2, ',', '.'),
    ).associateBy { it.codigo }

    /** Lista del catálogo, en el orden de definición (para el selector). */
    fun catalogo(): List<Info> = MONEDAS.values.toList()

    /** Formato de un código; si no existe, cae a pesos colombianos. */
    private fun resolver(codigo: String?): Info =
        MONEDAS[(codigo ?: "").uppercase()] ?: MONEDAS[POR_DEFECTO]!!

    private fun monedaDestino(): Info = resolver(destino)

    /** Decimales EFECTIVOS de mostrar/leer: los configurados si vinieron; si no, los del catálogo de destino. */
    fun decimales(): Int = decimalesConfig ?: monedaDestino().decimales

    /**
     * Aplica la configuración de moneda. Códigos vacíos no cambian la moneda actual; una tasa
     * inválida (no finita o no positiva) o base igual a destino deja la tasa en 1; decimales
     * fuera de 0..3 vuelven a los del catálogo.
     */
    fun configurar(monedaBase: String?, monedaDestino: String?, tasaCambio: Double?, decimales: Int?) {
        // resolver maps unknown codes to COP, so an unrecognised non-blank code switches the
        // currency to COP instead of being ignored.
        if (!monedaBase.isNullOrBlank()) base = resolver(monedaBase).codigo
        if (!monedaDestino.isNullOrBlank()) destino = resolver(monedaDestino).codigo
        // The rate only applies when base and destino differ; equal codes always force 1, whatever
        // tasaCambio says.
        tasa = if (base != destino) tasaCambio?.takeIf { it.isFinite() && it > 0.0 } ?: 1.0 else 1.0
        // Anything outside 0..3, or null, clears the override and decimales() falls back to the
        // destino catalogue entry.
        decimalesConfig = decimales?.takeIf { it in 0..3 }
    }

    /** Pide la configuración de cobro al backend; los errores se ignoran. */
    suspend fun cargar() {
        runCatching { ConfiguracionApi.obtenerParaCobro() }
    }

    /** Olvida la configuración cargada. Vuelve todo a pesos colombianos (tasa 1). */
    fun olvidar() {
        base = POR_DEFECTO
        destino = POR_DEFECTO
        tasa = 1.0
        decimalesConfig = null
    }

    // ── CONVERSIÓN ───────────────────────────────────────────────────────────────

    /** base → destino (multiplicación por la tasa; sin redondeo). */
    fun aDestino(valorBase: Double): Double = valorBase * tasa

    /** destino → base (división por la tasa, redondeada a los decimales de la base). */
    fun aBase(valorDestino: Double): Double {
        // With rate 1 the value is returned unrounded; any other rate rounds to the base decimals.
        if (tasa == 1.0) return valorDestino
        return redondearA(valorDestino / tasa, resolver(base).decimales)
    }

    /** Redondeo a `dec` decimales (0 = entero). Se suma `ulp` antes de redondear para que
     *  valores binarios justo bajo .5 no queden por debajo. */
    private fun redondearA(valor: Double, dec: Int): Double {
        val factor = 10.0.pow(dec)
        // Example: 2.675 with dec 2 sits just below 2.675 in binary; adding one ulp makes it round
        // to 2.68 instead of 2.67.
        return ((valor + valor.ulp) * factor).roundToLong() / factor
    }

    /** Redondea a los decimales de la moneda DESTINO. */
    fun redondearDestino(valor: Double): Double = redondearA(valor, decimales())

    /** Redondea a los decimales de la moneda BASE. */
    fun redondearBase(valor: Double): Double = redondearA(valor, resolver(base).decimales)

    private fun separar(valor: Double, dec: Int, miles: Char, decimal: Char): String {
        val negativo = valor < 0
        val abs = abs(valor)
        // Entero y parte decimal salen de UNA sola representación (evita arrastrar el
        // error binario del Double).
        val raw = BigDecimal.valueOf(abs)
            .setScale(dec, RoundingMode.HALF_UP)
            .toPlainString()
        // toPlainString never uses exponent notation, so the split always yields the integer
        // digits and, when dec > 0, the decimal digits.
        val partes = raw.split('.')
        val enteroTxt = partes[0]
        val decimalTxt = if (partes.size > 1) partes[1] else ""

        // Groups from the right. Example: "1234567" reversed is "7654321", which splits into
        // "765", "432" and "1"; joining with '.' and reversing gives "1.234.567".
        val enteroConMiles = enteroTxt
            .reversed()
            .chunked(3)
            .joinToString(miles.toString())
            .reversed()

        var out = enteroConMiles
        if (decimalTxt.isNotEmpty()) out += decimal + decimalTxt
        // No sign when every digit is zero, so -0.004 with 2 decimals shows "0.00" rather than
        // "-0.00".
        if (negativo && out.any { it in '1'..'9' }) out = "-$out"
        return out
    }

    /** Cifra formateada del valor BASE (convertida a la moneda destino), SIN símbolo, con el separador de la destino. */
    fun formatearNumero(valorBase: Double): String {
        val mon = monedaDestino()
        return separar(aDestino(valorBase), decimales(), mon.miles, mon.decimal)
    }

    /** Valor BASE → texto con símbolo de la moneda destino. */
    fun formatear(valorBase: Double): String = simbolo() + formatearNumero(valorBase)

    /** Cifra formateada de un valor YA en la moneda DESTINO (no se convierte). */
    fun formatearDestino(valorDestino: Double): String {
        val mon = monedaDestino()
        return simbolo() + separar(valorDestino, decimales(), mon.miles, mon.decimal)
    }

    /** Valor YA en la moneda BASE → texto con SU símbolo/formato. */
    fun formatearEnBase(valorBase: Double): String {
        val mon = resolver(base)
        return mon.simbolo + separar(valorBase, mon.decimales, mon.miles, mon.decimal)
    }

    /** Valor → cifra SIN símbolo ni separador de miles, con el decimal correcto (vacío si es 0), para precargar campos editables. [codigo] null = moneda DESTINO; con [codigo] usa decimales/decimal de ESA moneda. */
    fun numeroPlano(valor: Double, codigo: String? = null): String {
        // When a code is given, the configured decimals override does not apply; only the
        // catalogue decimals of that currency are used.
        val mon = if (codigo != null) resolver(codigo) else monedaDestino()
        val dec = if (codigo != null) resolver(codigo).decimales else decimales()
        // Zero becomes an empty string so the editable field starts blank.
        if (valor == 0.0) return ""
        val raw = BigDecimal.valueOf(valor).setScale(dec, RoundingMode.HALF_UP).toPlainString()
        return raw.replace('.', mon.decimal)
    }

    /** Parsea un texto de precio a valor (inverso de [numeroPlano]). Sin decimales: corta en el separador decimal y toma solo dígitos. Con decimales: quita miles, normaliza el separador decimal a '.' y descarta lo demás. [codigo] null = moneda DESTINO; con [codigo] parsea en ESA moneda. Si no se puede leer, devuelve 0. */
    fun leerNumero(texto: String, codigo: String? = null): Double {
        val mon = if (codigo != null) resolver(codigo) else monedaDestino()
        val dec = if (codigo != null) resolver(codigo).decimales else decimales()
        // Example in COP: "1.500" has no ',' to cut at, so the digits "1500" give 1500.0.
        if (dec == 0) {
            // Enteros: se corta en el separador decimal y se toman solo los dígitos.
            return texto
                .substringBefore(mon.decimal)
                .filter { it.isDigit() }
                .toDoubleOrNull() ?: 0.0
        }
        // Example in EUR: "1.234,56" loses '.' to become "1234,56", and then "1234.56". Extra dots
        // left after filtering make the parse fail and return 0.
        val s = texto
            .replace(mon.miles.toString(), "")
            .replaceFirst(mon.decimal, '.')
            .filter { it.isDigit() || it == '.' }
        return s.toDoubleOrNull() ?: 0.0
    }

    /** Filtra una cadena tecleada/pegada para un campo de precio: solo dígitos, un único separador
     *  decimal (normalizado al de la moneda) y como máximo los decimales permitidos. 0 decimales →
     *  solo dígitos. [codigo] null = moneda DESTINO; con [codigo] usa el decimal y los decimales de ESA moneda. */
    fun filtrarEntrada(texto: String, codigo: String? = null): String {
        val mon = if (codigo != null) resolver(codigo) else monedaDestino()
        val dec = if (codigo != null) resolver(codigo).decimales else decimales()
        // With no decimals, separators are dropped too: "1.500" becomes "1500".
        if (dec == 0) return texto.filter { it.isDigit() }
        val out = StringBuilder()
        var hayDecimal = false
        var decUsados = 0
        for (c in texto) {
            when {
                c.isDigit() -> {
                    if (!hayDecimal) out.append(c)                          // parte entera: dígito libre
                    else if (decUsados < dec) { out.append(c); decUsados++ } // decimales: hasta el tope
                }
                // Both '.' and ',' are taken as the decimal separator, so a typed thousands
                // separator starts the decimal part.
                c == '.' || c == ',' -> if (!hayDecimal) {                   // UN solo separador decimal, normalizado
                    out.append(mon.decimal); hayDecimal = true
                }
            }
        }
        return out.toString()
    }

    /** Convierte un valor de la moneda [desde] a la moneda [hacia]. Si son iguales o el valor es 0, lo devuelve tal cual; al pasar a destino, redondea a sus decimales. */
    fun convertirEntre(valor: Double, desde: String, hacia: String): Double {
        // Zero and same-currency values skip the conversion, so they are not rounded.
        if (valor == 0.0 || desde == hacia) return valor
        // Any code other than the base is treated as the destino currency.
        val valorBase = if (desde == base) valor else aBase(valor)
        return if (hacia == base) valorBase else redondearDestino(aDestino(valorBase))
    }

    /** Símbolo de la moneda destino. */
    @Suppress("MemberVisibilityCanBePrivate")
    fun simbolo(): String = monedaDestino().simbolo

    /** ¿Hay conversión (base ≠ destino)? */
    @Suppress("MemberVisibilityCanBePrivate")
    fun convierte(): Boolean = base != destino

    /** Código de la moneda BASE. */
    @Suppress("MemberVisibilityCanBePrivate")
    fun codigoBase(): String = base

    /** Código de la moneda DESTINO. */
    @Suppress("MemberVisibilityCanBePrivate")
    fun codigoDestino(): String = destino

    /** Códigos en uso: solo el destino, o destino y base cuando son distintos. */
    @Suppress("MemberVisibilityCanBePrivate")
    fun codigosEnUso(): List<String> = if (base == destino) listOf(destino) else listOf(destino, base)
}
