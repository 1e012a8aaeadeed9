/*
 * Stand-in for the app's server: cash shifts (/api/turnos_caja/..., shared/server-api.md §T; GET
 * /abierto stays in the base) and the cash report (/api/reporte_caja/, §U), on ServidorNorrorix's
 * state. A shift keeps its float and withdrawals here; the expected cash is computed from the
 * sales (Datos.ventas), those movements and the shift's cash expenses (ServidorGastos.kt); the
 * cash report also reads the purchases and supplier returns paid in its days (ServidorCompras.kt).
 */
package com.norrorix.stubs

import com.norrorix.stubs.ServidorNorrorix.ErrorApi
import com.norrorix.stubs.ServidorNorrorix.PagoVenta
import com.norrorix.stubs.ServidorNorrorix.Peticion
import com.norrorix.stubs.ServidorNorrorix.Respuesta
import com.norrorix.stubs.ServidorNorrorix.Ruta
import com.norrorix.stubs.ServidorNorrorix.TurnoCaja
import java.time.LocalDate
import kotlin.concurrent.withLock
import org.json.JSONArray
import org.json.JSONObject

/** A float added to or cash withdrawn from a shift. */
internal class MovimientoCaja(val tipo: String, val monto: Double, val nota: String, val creadoEn: String)

/** What a shift's close recorded: the declared amounts and the totals at that moment. */
internal class CierreTurno(
    val declarado: Map<String, Double>,
    val nota: String,
    val totalSistema: Double,
    val totalUsuario: Double,
    val diferencia: Double,
)

internal class EstadoCaja {
    val movimientos = mutableMapOf<Int, MutableList<MovimientoCaja>>()
    val cierres = mutableMapOf<Int, CierreTurno>()
}

internal val ServidorNorrorix.caja: EstadoCaja get() = datos.area("caja") { EstadoCaja() }

internal fun ServidorNorrorix.rutasCaja(): List<Ruta> = listOf(
    Ruta("GET", "/api/turnos_caja", publica = false) { estadoTurnos() },
    Ruta("POST", "/api/turnos_caja/abrir", publica = false) { p -> abrirTurnoCaja(p) },
    Ruta("POST", "/api/turnos_caja/base", publica = false) { p -> moverCaja(p, "base") },
    Ruta("POST", "/api/turnos_caja/retiro", publica = false) { p -> moverCaja(p, "retiro") },
    Ruta("POST", "/api/turnos_caja/cerrar", publica = false) { p -> cerrarTurnoCaja(p) },
    Ruta("GET", "/api/turnos_caja/{id}", publica = false) { p -> ok("turno" to turnoJson(turnoPorId(p))) },
    Ruta("POST", "/api/turnos_caja/{id}/imprimir", publica = false) { p ->
        turnoPorId(p)
        ok("hay_impresora" to true, "lugar" to "caja")
    },
    Ruta("GET", "/api/reporte_caja", publica = false) { p -> reporteCaja(p) },
)

// --- Lectura para las pruebas ----------------------------------------------------------------

/** The stand-in's view of shift [id]: its JSON as GET /api/turnos_caja/{id} answers it, or null. */
fun ServidorNorrorix.turnoCajaJson(id: Int): JSONObject? =
    candado.withLock { datos.turnos.firstOrNull { it.id == id }?.let { turnoJson(it) } }

// --- Turnos ----------------------------------------------------------------------------------

private fun ServidorNorrorix.turnoPorId(p: Peticion): TurnoCaja {
    val id = p.entero("id")
    return datos.turnos.firstOrNull { it.id == id } ?: throw ErrorApi(404, "No existe el turno #$id.")
}

private fun ServidorNorrorix.estadoTurnos(): Respuesta = ok(
    "turno" to turnoAbiertoONull()?.let { turnoJson(it) },
    "cerrados" to JSONArray(datos.turnos.filter { it.cerradoEn != null }.sortedByDescending { it.id }.map { turnoJson(it) }),
)

private fun ServidorNorrorix.abrirTurnoCaja(p: Peticion): Respuesta {
    if (turnoAbiertoONull() != null) throw ErrorApi(409, "Ya hay un turno de caja abierto.")
    val saldo = p.json().optDouble("saldoInicial", 0.0)
    if (saldo.isNaN() || saldo < 0) throw ErrorApi(400, "El saldo inicial no es válido.")
    val turno = TurnoCaja(datos.siguienteId("turno"), marcaDeTiempo(), p.sesion!!.username, saldo)
    datos.turnos += turno
    return ok("turno" to turnoJson(turno))
}

private fun ServidorNorrorix.moverCaja(p: Peticion, tipo: String): Respuesta {
    val turno = exigirTurno()
    val cuerpo = p.json()
    val monto = cuerpo.optDouble("monto", 0.0)
    val nota = cuerpo.optString("nota").trim()
    if (monto.isNaN() || monto <= 0) throw ErrorApi(400, "El monto debe ser mayor que cero.")
    if (tipo == "retiro" && nota.isEmpty()) throw ErrorApi(400, "El retiro necesita un motivo.")
    caja.movimientos.getOrPut(turno.id) { mutableListOf() } += MovimientoCaja(tipo, monto, nota, marcaDeTiempo())
    return ok("turno" to turnoJson(turno))
}

private fun ServidorNorrorix.cerrarTurnoCaja(p: Peticion): Respuesta {
    val turno = exigirTurno()
    val cuerpo = p.json()
    val declaradoJson = cuerpo.optJSONObject("declarado") ?: JSONObject()
    val declarado = declaradoJson.keys().asSequence().associateWith { declaradoJson.optDouble(it, 0.0) }
    val metodos = porMetodoTurno(turno)
    val totalSistema = redondear(metodos.sumOf { it.sistema })
    // Lo declarado por método; el que no se declara cuenta con lo que dice el sistema.
    val totalUsuario = redondear(metodos.sumOf { declarado[it.slug] ?: it.sistema })
    caja.cierres[turno.id] = CierreTurno(declarado, cuerpo.optString("nota").trim(), totalSistema, totalUsuario, redondear(totalUsuario - totalSistema))
    turno.cerradoEn = marcaDeTiempo()
    return ok("turno" to turnoJson(turno))
}

/** A payment method's part of a shift: its sales and, for cash, the float and withdrawals. */
private class MetodoDeTurno(val slug: String, val nombre: String, val esEfectivo: Boolean, val ventas: Double, val sistema: Double)

private fun ServidorNorrorix.baseDe(turno: TurnoCaja) =
    turno.saldoInicial + caja.movimientos[turno.id].orEmpty().filter { it.tipo == "base" }.sumOf { it.monto }

private fun ServidorNorrorix.retirosDe(turno: TurnoCaja) =
    caja.movimientos[turno.id].orEmpty().filter { it.tipo == "retiro" }.sumOf { it.monto }

private fun ServidorNorrorix.porMetodoTurno(turno: TurnoCaja): List<MetodoDeTurno> {
    val pagos = datos.ventas.filter { it.turnoId == turno.id && !it.anulada }.flatMap { it.pagos }
    return datos.metodosPago.filter { it.activo }.map { m ->
        val ventas = pagos.filter { it.metodo == m.slug }.sumOf { it.monto }
        val sistema = if (m.esEfectivo) ventas + baseDe(turno) - retirosDe(turno) - gastosEfectivoDelTurno(turno) else ventas
        MetodoDeTurno(m.slug, m.nombre, m.esEfectivo, redondear(ventas), redondear(sistema))
    }
}

private fun redondear(v: Double) = Math.round(v * 100.0) / 100.0

internal fun ServidorNorrorix.turnoJson(turno: TurnoCaja): JSONObject {
    val metodos = porMetodoTurno(turno)
    val totalSistema = redondear(metodos.sumOf { it.sistema })
    val cierre = caja.cierres[turno.id]
    // Sales of a closed shift voided after its close change what the system says it held.
    val posteriores = datos.ventas.filter { v ->
        v.turnoId == turno.id && v.anulada && turno.cerradoEn != null && (anulacionDe(v.id)?.en ?: "") > turno.cerradoEn!!
    }
    val resumen = JSONObject()
        .put("base", redondear(baseDe(turno)))
        .put("retiros", redondear(retirosDe(turno)))
        .put("gastosEfectivo", redondear(gastosEfectivoDelTurno(turno)))
        .put("porMetodo", JSONArray(metodos.map { m ->
            JSONObject().put("slug", m.slug).put("nombre", m.nombre).put("esEfectivo", m.esEfectivo)
                .put("ventas", m.ventas).put("abonoCredito", 0.0).put("anticipos", 0.0).put("devolucionCompra", 0.0)
                .put("compras", 0.0).put("abonoProveedor", 0.0).put("sistema", m.sistema)
        }))
        .put("totalSistema", totalSistema)
        .put("movimientos", JSONArray(caja.movimientos[turno.id].orEmpty().map { JSONObject().put("tipo", it.tipo).put("monto", it.monto).put("nota", it.nota) }))
    return JSONObject()
        .put("id", turno.id)
        .put("abiertoEn", turno.abiertoEn)
        .put("abiertoPor", turno.abiertoPor)
        .put("cerradoEn", turno.cerradoEn ?: JSONObject.NULL)
        .put("totalSistema", cierre?.totalSistema ?: totalSistema)
        .put("totalUsuario", cierre?.totalUsuario ?: 0.0)
        .put("diferencia", cierre?.diferencia ?: 0.0)
        .put("resumen", resumen)
        .put("declarado", JSONArray(cierre?.declarado.orEmpty().map { (metodo, monto) -> JSONObject().put("metodo", metodo).put("monto", monto) }))
        .put("totalSistemaCierre", cierre?.totalSistema ?: JSONObject.NULL)
        .put("ajustado", posteriores.isNotEmpty())
        .put("cambiosPosteriores", JSONArray(posteriores.map { v ->
            val anulacion = anulacionDe(v.id)
            JSONObject().put("tipo", "venta").put("documentoId", v.id).put("anuladaEn", anulacion?.en ?: JSONObject.NULL)
                .put("anuladaPor", anulacion?.por ?: JSONObject.NULL).put("motivo", v.motivoAnulacion ?: JSONObject.NULL)
                .put("efecto", -v.pagos.sumOf { it.monto })
        }))
}

// --- Reporte de caja -------------------------------------------------------------------------

/** The day (in the business's zone) of a timestamp such as 2025-05-01T12:00:00-05:00. */
internal fun diaDe(marca: String): LocalDate = LocalDate.parse(marca.take(10))

/** `desde`/`hasta` of a report (yyyy-MM-dd), today when absent or unreadable. */
internal fun ServidorNorrorix.rango(p: Peticion): Pair<LocalDate, LocalDate> {
    val hoy = LocalDate.now(ServidorNorrorix.ZONA)
    val desde = p.query["desde"]?.let { runCatching { LocalDate.parse(it) }.getOrNull() } ?: hoy
    val hasta = p.query["hasta"]?.let { runCatching { LocalDate.parse(it) }.getOrNull() } ?: hoy
    return desde to hasta
}

private fun ServidorNorrorix.reporteCaja(p: Peticion): Respuesta {
    val (desde, hasta) = rango(p)
    val enRango = { marca: String -> diaDe(marca).let { !it.isBefore(desde) && !it.isAfter(hasta) } }
    val turnos = datos.turnos.filter { enRango(it.abiertoEn) }
    val ventas = datos.ventas.filter { !it.anulada && enRango(it.creadoEn) }
    val movimientos = turnos.flatMap { caja.movimientos[it.id].orEmpty() }
    val inicial = turnos.sumOf { it.saldoInicial }
    val sumasBase = movimientos.filter { it.tipo == "base" }.sumOf { it.monto }
    val retiros = movimientos.filter { it.tipo == "retiro" }.sumOf { it.monto }
    val efectivos = datos.metodosPago.filter { it.esEfectivo }.map { it.slug }.toSet()
    val enEfectivo = { pagos: List<PagoVenta> -> pagos.filter { it.metodo in efectivos }.sumOf { it.monto } }
    val ventasEfectivo = enEfectivo(ventas.flatMap { it.pagos })
    // Expenses, purchases and supplier returns of those days, by the method that paid them.
    val gastosPorMetodo = datos.gastos.filter { enRango(it.creadoEn) }.map { PagoVenta(it.metodo, it.monto) }
    val estadoCompras = estadoCompras()
    val comprasPorMetodo = estadoCompras.compras.filter { !it.anulada && enRango(it.creadoEn) }.flatMap { it.pagos }
    val devolucionesPorMetodo = estadoCompras.devoluciones.filter { enRango(it.creadoEn) }.flatMap { it.pagos }
    val gastos = enEfectivo(gastosPorMetodo)
    val compras = enEfectivo(comprasPorMetodo)
    val devoluciones = enEfectivo(devolucionesPorMetodo)
    val totalEnCaja = inicial + sumasBase + ventasEfectivo + devoluciones - gastos - compras - retiros
    val aEntregar = totalEnCaja - inicial
    // Every row is computed here, so none is pending.
    fun fila(clave: String, valor: Double, signo: String) =
        JSONObject().put("clave", clave).put("valor", redondear(valor)).put("signo", signo).put("pendiente", false)
    val flujo = JSONArray(listOf(
        fila("efectivoInicial", inicial, "neutro"),
        fila("sumasBase", sumasBase, "entrada"),
        fila("ventasEfectivo", ventasEfectivo, "entrada"),
        fila("gastos", gastos, "salida"),
        fila("compras", compras, "salida"),
        fila("devolucionesCompra", devoluciones, "entrada"),
        fila("retiros", retiros, "salida"),
        fila("totalEnCaja", totalEnCaja, "total"),
        fila("aEntregar", aEntregar, "total"),
    ))
    val porMetodo = JSONArray(datos.metodosPago.filter { it.activo }.mapNotNull { m ->
        val pagos = ventas.flatMap { it.pagos }.filter { it.metodo == m.slug }
        val entran = devolucionesPorMetodo.filter { it.metodo == m.slug }
        val salen = (gastosPorMetodo + comprasPorMetodo).filter { it.metodo == m.slug }
        val apertura = if (m.esEfectivo) inicial else 0.0
        val entradas = pagos.sumOf { it.monto } + entran.sumOf { it.monto } + if (m.esEfectivo) sumasBase else 0.0
        val salidas = salen.sumOf { it.monto } + if (m.esEfectivo) retiros else 0.0
        val cuenta = pagos.size + entran.size + salen.size + if (m.esEfectivo) movimientos.size else 0
        if (cuenta == 0 && apertura == 0.0) return@mapNotNull null
        JSONObject().put("slug", m.slug).put("nombre", m.nombre).put("esEfectivo", m.esEfectivo).put("movimientos", cuenta)
            .put("apertura", redondear(apertura)).put("entradas", redondear(entradas)).put("salidas", redondear(salidas))
            .put("neto", redondear(entradas - salidas)).put("cierre", redondear(apertura + entradas - salidas))
    })
    val pendientes = JSONArray(turnos.filter { it.cerradoEn == null }.map { "Turno #${it.id} de ${it.abiertoPor}, abierto el ${it.abiertoEn.take(16).replace('T', ' ')}" })
    return ok(
        "reporte" to JSONObject()
            .put("desde", desde.toString())
            .put("hasta", hasta.toString())
            .put("efectivo", JSONObject().put("inicial", redondear(inicial)).put("entradas", redondear(sumasBase + ventasEfectivo + devoluciones))
                .put("salidas", redondear(retiros + gastos + compras)).put("totalEnCaja", redondear(totalEnCaja)).put("aEntregar", redondear(aEntregar)))
            .put("flujo", flujo)
            .put("porMetodo", porMetodo)
            .put("turnos", turnos.size)
            .put("pendientes", pendientes)
    )
}
