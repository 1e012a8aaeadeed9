/* Stand-in for the app's server: expenses endpoints (shared/server-api.md §S), on ServidorNorrorix's shared gastos and cash shifts. */
package com.norrorix.stubs

import com.norrorix.stubs.ServidorNorrorix.ErrorApi
import com.norrorix.stubs.ServidorNorrorix.Peticion
import com.norrorix.stubs.ServidorNorrorix.Respuesta
import com.norrorix.stubs.ServidorNorrorix.Ruta
import com.norrorix.stubs.ServidorNorrorix.TurnoCaja
import kotlin.concurrent.withLock
import org.json.JSONArray
import org.json.JSONObject

internal fun ServidorNorrorix.rutasGastos(): List<Ruta> = listOf(
    Ruta("GET", "/api/gastos", publica = false) { p -> listarGastos(p) },
    Ruta("POST", "/api/gastos", publica = false) { p -> crearGasto(p) },
    Ruta("DELETE", "/api/gastos/{id}", publica = false) { p -> eliminarGasto(p) },
)

/** An expense paid from the business's money, within the cash shift open when it was made. */
internal class GastoCaja(
    val id: Int,
    val concepto: String,
    val monto: Double,
    val metodo: String,
    val nota: String?,
    val usuario: String?,
    val creadoEn: String,
    val turnoId: Int?,
)

internal fun ServidorNorrorix.esMetodoEfectivo(slug: String): Boolean =
    datos.metodosPago.firstOrNull { it.slug == slug }?.esEfectivo ?: (slug == "efectivo")

/** The cash that the expenses of [turno] took out of the drawer (what the shift's count reads). */
internal fun ServidorNorrorix.gastosEfectivoDelTurno(turno: TurnoCaja): Double =
    datos.gastos.filter { it.turnoId == turno.id && esMetodoEfectivo(it.metodo) }.sumOf { it.monto }

internal fun gastoJson(g: GastoCaja): JSONObject = JSONObject()
    .put("id", g.id)
    .put("concepto", g.concepto)
    .put("monto", g.monto)
    .put("metodo", g.metodo)
    .put("nota", g.nota ?: JSONObject.NULL)
    .put("usuario", g.usuario ?: JSONObject.NULL)
    .put("creadoEn", g.creadoEn)

/** GET /api/gastos/?desde&hasta: the expenses of those days (each bound optional), newest first. */
internal fun ServidorNorrorix.listarGastos(p: Peticion): Respuesta {
    val desde = p.query["desde"]?.takeIf { it.isNotBlank() }
    val hasta = p.query["hasta"]?.takeIf { it.isNotBlank() }
    val lista = datos.gastos
        .filter { g -> desde == null || g.creadoEn.take(10) >= desde }
        .filter { g -> hasta == null || g.creadoEn.take(10) <= hasta }
        .sortedByDescending { it.id }
    return ok(
        "gastos" to JSONArray(lista.map { gastoJson(it) }),
        "total" to lista.sumOf { it.monto },
        "totalEfectivo" to lista.filter { esMetodoEfectivo(it.metodo) }.sumOf { it.monto },
    )
}

/** POST /api/gastos/: needs an open shift (`sin_turno`), a concept, an amount above zero and a known method. */
internal fun ServidorNorrorix.crearGasto(p: Peticion): Respuesta {
    val turno = exigirTurno()
    val cuerpo = p.json()
    val concepto = cuerpo.optString("concepto").trim()
    val monto = cuerpo.optDouble("monto", 0.0).takeIf { !it.isNaN() } ?: 0.0
    val metodo = cuerpo.optString("metodo").trim()
    if (concepto.isEmpty()) throw ErrorApi(400, "Escribe el concepto del gasto.")
    if (monto <= 0.0) throw ErrorApi(400, "El monto debe ser mayor que cero.")
    if (datos.metodosPago.none { it.activo && it.slug == metodo }) throw ErrorApi(400, "Método de pago desconocido: $metodo")
    val gasto = GastoCaja(
        datos.siguienteId("gasto"), concepto, monto, metodo,
        cuerpo.optString("nota").trim().ifEmpty { null }, p.sesion!!.username, marcaDeTiempo(), turno.id,
    )
    datos.gastos += gasto
    return ok("gasto" to gastoJson(gasto))
}

/** DELETE /api/gastos/{id}: needs an open shift too. */
internal fun ServidorNorrorix.eliminarGasto(p: Peticion): Respuesta {
    exigirTurno()
    val id = p.entero("id")
    val gasto = datos.gastos.firstOrNull { it.id == id } ?: throw ErrorApi(404, "El gasto ya no existe.")
    datos.gastos.remove(gasto)
    return ok()
}

// --- For the tests ---------------------------------------------------------------------------

/** The expenses held: concept → amount. */
fun ServidorNorrorix.gastosRegistrados(): Map<String, Double> = candado.withLock { datos.gastos.associate { it.concepto to it.monto } }

/** The cash that the expenses of shift [turnoId] took out. */
fun ServidorNorrorix.efectivoGastadoEnTurno(turnoId: Int): Double =
    candado.withLock { gastosEfectivoDelTurno(datos.turnos.first { it.id == turnoId }) }

/** An expense already held before the test (no shift needed), e.g. to see its amount on screen. */
fun ServidorNorrorix.sembrarGasto(concepto: String, monto: Double, metodo: String = "efectivo") = candado.withLock {
    datos.gastos += GastoCaja(datos.siguienteId("gasto"), concepto, monto, metodo, null, "admin", marcaDeTiempo(), null)
}
