package com.norrorix.app.feature.compra

import com.norrorix.app.core.moneda.Moneda

// ── Helpers compartidos de dinero ────────────────────────────────────────

    fun moneda(valor: Double): String = Moneda.formatear(valor)

    /** Lee un número aceptando coma decimal ("3,5" == "3.5"). */
    fun numero(s: String): Double = s.trim().replace(',', '.').toDoubleOrNull() ?: 0.0

    /** Redondea a 2 decimales y quita ceros sobrantes: 2.0 -> "2", 2.456 -> "2.46". */
    fun sinCeros(d: Double): String =
        java.math.BigDecimal(d.toString()).setScale(2, java.math.RoundingMode.HALF_UP)
            .stripTrailingZeros().toPlainString()

    private val LOCALE_CO = java.util.Locale("es", "CO")
