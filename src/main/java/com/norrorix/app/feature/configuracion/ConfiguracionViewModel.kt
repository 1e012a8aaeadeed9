package com.norrorix.app.feature.configuracion

import java.math.BigDecimal

/** Muestra un número sin ceros finales y usando coma decimal. */
fun numeroTexto(valor: Double): String {
    // 2.50 becomes "2,5"; toPlainString keeps 100.0 as "100" instead of "1E+2".
    val texto = BigDecimal.valueOf(valor).stripTrailingZeros().toPlainString()
    return texto.replace('.', ',')
}

/** Deja sólo dígitos y un separador decimal (coma o punto), máximo [maxDecimales] después. */
private fun filtrar(texto: String, maxDecimales: Int): String {
    val sb = StringBuilder()
    var huboSeparador = false
    var decimales = 0
    // With maxDecimales 2, "1.2.345" yields "1,23": later separators and extra decimals are
    // dropped.
    for (letra in texto) {
        when {
            letra.isDigit() ->
                if (!huboSeparador) sb.append(letra)
                else if (decimales < maxDecimales) { sb.append(letra); decimales++ }
            (letra == '.' || letra == ',') && !huboSeparador -> { sb.append(','); huboSeparador = true }
        }
    }
    return sb.toString()
}
