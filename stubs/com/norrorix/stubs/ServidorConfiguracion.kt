/* Stand-in for the app's server: sales and currency settings (shared/server-api.md §L, PATCH and tasa_sugerida), on ServidorNorrorix's shared configuracion. */
package com.norrorix.stubs

import com.norrorix.stubs.ServidorNorrorix.ErrorApi
import com.norrorix.stubs.ServidorNorrorix.Peticion
import com.norrorix.stubs.ServidorNorrorix.Respuesta
import com.norrorix.stubs.ServidorNorrorix.Ruta
import java.time.LocalDate
import kotlin.concurrent.withLock

internal fun ServidorNorrorix.rutasConfiguracion(): List<Ruta> = listOf(
    Ruta("PATCH", "/api/configuracion", publica = false) { p -> guardarConfiguracion(p) },
    Ruta("GET", "/api/configuracion/tasa_sugerida", publica = false) { p -> tasaSugerida(p) },
)

/** Pesos colombianos per unit of each currency of the app's catalogue: the stand-in's reference rates. */
internal val PESOS_POR_UNIDAD = mapOf(
    "COP" to 1.0, "USD" to 4000.0, "EUR" to 4400.0, "VES" to 100.0, "MXN" to 220.0,
    "ARS" to 4.0, "CLP" to 4.2, "PEN" to 1070.0, "BRL" to 730.0, "PAB" to 4000.0,
)

/** A number as the app sends it: a string with a comma (or a point) as decimal separator. */
internal fun numeroEnviado(valor: Any?): Double? = valor?.toString()?.trim()?.replace(',', '.')?.toDoubleOrNull()

/**
 * PATCH /api/configuracion/: a partial update; every value comes as a string. An unknown currency,
 * a tip outside 0–100, a rate that is not above zero or decimals outside 0–3 are refused whole.
 */
internal fun ServidorNorrorix.guardarConfiguracion(p: Peticion): Respuesta {
    val cuerpo = p.json()
    val c = datos.configuracion
    val propina = if (cuerpo.has("propina_sugerida_pct")) {
        numeroEnviado(cuerpo.get("propina_sugerida_pct"))?.takeIf { it in 0.0..100.0 }
            ?: throw ErrorApi(400, "La propina sugerida debe estar entre 0 y 100.")
    } else c.propinaSugeridaPct
    fun moneda(clave: String, actual: String): String = if (cuerpo.has(clave)) {
        cuerpo.optString(clave).trim().uppercase().takeIf { it in PESOS_POR_UNIDAD }
            ?: throw ErrorApi(400, "Moneda desconocida: ${cuerpo.optString(clave)}")
    } else actual
    val base = moneda("moneda_base", c.monedaBase)
    val destino = moneda("moneda_destino", c.monedaDestino)
    val tasa = if (cuerpo.has("tasa_cambio")) {
        numeroEnviado(cuerpo.get("tasa_cambio"))?.takeIf { it.isFinite() && it > 0.0 }
            ?: throw ErrorApi(400, "La tasa de cambio debe ser un número mayor que cero.")
    } else c.tasaCambio
    val decimales = if (cuerpo.has("decimales")) {
        val texto = cuerpo.optString("decimales").trim()
        if (texto.isEmpty()) null
        else texto.toIntOrNull()?.takeIf { it in 0..3 } ?: throw ErrorApi(400, "Los decimales van de 0 a 3.")
    } else c.decimales
    c.propinaSugeridaPct = propina
    c.monedaBase = base
    c.monedaDestino = destino
    // The same currency on both sides converts at 1.
    c.tasaCambio = if (base == destino) 1.0 else tasa
    c.decimales = decimales
    return verConfiguracion(p)
}

/** GET /api/configuracion/tasa_sugerida?base&destino: the reference rate, base → destino. */
internal fun ServidorNorrorix.tasaSugerida(p: Peticion): Respuesta {
    val base = PESOS_POR_UNIDAD[p.query["base"].orEmpty().uppercase()] ?: throw ErrorApi(400, "Moneda base desconocida.")
    val destino = PESOS_POR_UNIDAD[p.query["destino"].orEmpty().uppercase()] ?: throw ErrorApi(400, "Moneda de cobro desconocida.")
    return ok("tasa" to base / destino, "fuente" to "Tasa de referencia", "fecha" to LocalDate.now(ServidorNorrorix.ZONA).toString())
}

// --- For the tests ---------------------------------------------------------------------------

/** The settings held: tip, base and charge currency, rate. */
fun ServidorNorrorix.configuracionGuardada(): List<Any> = candado.withLock {
    datos.configuracion.let { listOf(it.propinaSugeridaPct, it.monedaBase, it.monedaDestino, it.tasaCambio) }
}
