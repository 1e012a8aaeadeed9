package com.norrorix.app.feature.actualizar_articulo

import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Rounds to 3 decimals without exponent: 1.23456 → "1.235", 10.0 → "10".
 */
private fun num(d: Double): String =
    BigDecimal(d).setScale(3, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()
