package com.norrorix.app.feature.cotizaciones

/**
 * Filtra entrada decimal: a lo sumo un separador decimal (coma, o el punto del
 * teclado que se muestra como coma), a lo sumo [maxEnteros] dígitos enteros y
 * a lo sumo dos decimales. Evita entradas absurdas como "..", "abc" o "99,999".
 */
fun filtrarDecimal(texto: String, maxEnteros: Int): String {
    val out = StringBuilder()
    // Only the first separator counts and later ones are dropped, so "1.2.3" gives "1,23".
    var yaPunto = false
    var enteros = 0
    var dec = 0
    for (c in texto) {
        when {
            // Excess integer digits are dropped silently: with maxEnteros 3, "12345" becomes
            // "123".
            c.isDigit() && !yaPunto -> if (enteros < maxEnteros) { out.append(c); enteros++ }
            c.isDigit() && yaPunto -> if (dec < 2) { out.append(c); dec++ }
            (c == '.' || c == ',') && !yaPunto -> { yaPunto = true; out.append(',') }
        }
    }
    return out.toString()
}

/** Parsea un decimal aceptando la coma o el punto como separador decimal. */
fun leerDecimal(texto: String): Double =
    texto.replace(',', '.').toDoubleOrNull() ?: 0.0
