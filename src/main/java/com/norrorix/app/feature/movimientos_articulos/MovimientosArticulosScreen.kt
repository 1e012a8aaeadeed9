package com.norrorix.app.feature.movimientos_articulos

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.norrorix.app.R
import java.text.NumberFormat
import java.time.format.DateTimeFormatter
import java.util.Locale

// Holds the locale, colour, date format and reason table, plus helpers that format
// quantities and counts and look up the display text for a movement reason.
private val LOCALE_CO = Locale("es", "CO")
private val VERDE_ENTRADA = Color(0xFF22C55E)
private val FORMATO_FECHA = DateTimeFormatter.ofPattern("dd/MM/yyyy")

private val MOTIVOS = listOf(
    "venta" to R.string.mov_art_motivo_venta,
    "anulacion" to R.string.mov_art_motivo_anulacion,
    "compra" to R.string.mov_art_motivo_compra,
    "compra_anulada" to R.string.mov_art_motivo_compra_anulada,
    "devolucion_compra" to R.string.mov_art_motivo_devolucion_compra,
)

@Composable
private fun motivoTexto(clave: String): String {
    // An unknown reason key is shown as the raw key instead of failing.
    val pareja = MOTIVOS.find { it.first == clave }
    return if (pareja != null) stringResource(pareja.second) else clave
}

/**
 * Whole values print without decimals, so 3.0 gives "3". Others go through the Double's own
 * string, so 2.50 gives "2.5" rather than a long binary expansion.
 */
private fun formatoCantidad(n: Double): String =
    if (n == Math.rint(n)) n.toLong().toString()
    else java.math.BigDecimal(n.toString()).stripTrailingZeros().toPlainString()

/**
 * Groups thousands with the es-CO separator.
 */
private fun formatoConteo(n: Int): String = NumberFormat.getIntegerInstance(LOCALE_CO).format(n)
