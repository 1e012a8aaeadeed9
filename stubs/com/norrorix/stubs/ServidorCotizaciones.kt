/*
 * Stand-in for the app's server: quotes (cotizaciones), shared/server-api.md §R, camelCase keys,
 * on ServidorNorrorix's state. Seeded with one pending quote, so the list shows a row at the start.
 */
package com.norrorix.stubs

import com.norrorix.stubs.ServidorNorrorix.ErrorApi
import com.norrorix.stubs.ServidorNorrorix.Peticion
import com.norrorix.stubs.ServidorNorrorix.Respuesta
import com.norrorix.stubs.ServidorNorrorix.Ruta
import java.time.LocalDate
import kotlin.concurrent.withLock
import org.json.JSONArray
import org.json.JSONObject

internal class LineaCot(val articuloId: Int?, val descripcion: String, val cantidad: Double, val precio: Double) {
    val total: Double get() = cantidad * precio
}

internal class Cotizacion(
    val id: Int,
    val numero: Int,
    var estado: String,
    var clienteNombre: String,
    var clienteTelefono: String = "",
    var clienteDocumento: String = "",
    var personaId: Int? = null,
    var eventoNombre: String = "",
    var eventoFecha: String? = null,
    var eventoLugar: String = "",
    var eventoPersonas: Int? = null,
    var validezDias: Int = 15,
    var notas: String = "",
    var descuento: Double = 0.0,
    val emitidaEl: LocalDate,
    val usuario: String,
    var lineas: List<LineaCot> = emptyList(),
) {
    val subtotal: Double get() = lineas.sumOf { it.total }
    val total: Double get() = subtotal - descuento
    val venceEl: LocalDate get() = emitidaEl.plusDays(validezDias.toLong())
}

internal val ServidorNorrorix.cotizaciones: MutableList<Cotizacion>
    get() = datos.area("cotizaciones") {
        mutableListOf(
            Cotizacion(
                datos.siguienteId("cotizacion"), 1, "pendiente", "María Fernanda López", clienteTelefono = "3001234567",
                clienteDocumento = "52123456", personaId = 2, eventoNombre = "Cumpleaños", eventoPersonas = 20,
                emitidaEl = LocalDate.now(ServidorNorrorix.ZONA).minusDays(2), usuario = "admin",
                lineas = listOf(LineaCot(4, "Bandeja paisa", 20.0, 28000.0), LineaCot(1, "Limonada natural", 20.0, 6000.0)),
                descuento = 34000.0,
            ),
        )
    }

internal fun ServidorNorrorix.rutasCotizaciones(): List<Ruta> = listOf(
    Ruta("GET", "/api/cotizaciones", publica = false) { p -> listarCotizaciones(p) },
    Ruta("POST", "/api/cotizaciones", publica = false) { p -> guardarCotizacion(p, null) },
    Ruta("GET", "/api/cotizaciones/{id}", publica = false) { p -> ok("cotizacion" to cotizacionJson(cotizacionPorId(p))) },
    Ruta("PUT", "/api/cotizaciones/{id}", publica = false) { p -> guardarCotizacion(p, cotizacionPorId(p)) },
    Ruta("POST", "/api/cotizaciones/{id}/estado", publica = false) { p -> cambiarEstadoCotizacion(p) },
)

/** The quotes the server holds, for the tests' checks. */
internal fun ServidorNorrorix.cotizacionesGuardadas(): List<Cotizacion> = candado.withLock { cotizaciones.toList() }

internal fun ServidorNorrorix.cotizacionPorId(p: Peticion): Cotizacion {
    val id = p.entero("id")
    return cotizaciones.firstOrNull { it.id == id } ?: throw ErrorApi(404, "La cotización $id no existe.")
}

/** A pending quote past its validity shows as "vencida". */
internal fun estadoVisible(c: Cotizacion): String =
    if (c.estado == "pendiente" && c.venceEl.isBefore(LocalDate.now(ServidorNorrorix.ZONA))) "vencida" else c.estado

internal fun cotizacionJson(c: Cotizacion): JSONObject = JSONObject()
    .put("id", c.id)
    .put("numero", c.numero)
    .put("numeroTexto", "COT-%04d".format(c.numero))
    .put("estado", c.estado)
    .put("estadoVisible", estadoVisible(c))
    .put("clienteNombre", c.clienteNombre)
    .put("clienteTelefono", c.clienteTelefono)
    .put("clienteDocumento", c.clienteDocumento)
    .put("personaId", c.personaId ?: JSONObject.NULL)
    .put("eventoNombre", c.eventoNombre)
    .put("eventoFecha", c.eventoFecha ?: JSONObject.NULL)
    .put("eventoLugar", c.eventoLugar)
    .put("eventoPersonas", c.eventoPersonas ?: JSONObject.NULL)
    .put("validezDias", c.validezDias)
    .put("notas", c.notas)
    .put("subtotal", c.subtotal)
    .put("descuento", c.descuento)
    .put("total", c.total)
    .put("emitidaEl", c.emitidaEl.toString())
    .put("venceEl", c.venceEl.toString())
    .put("usuario", c.usuario)
    .put(
        "lineas",
        JSONArray(c.lineas.map {
            JSONObject().put("articuloId", it.articuloId ?: JSONObject.NULL).put("descripcion", it.descripcion)
                .put("cantidad", it.cantidad).put("precio", it.precio).put("total", it.total)
        }),
    )

/** GET /api/cotizaciones/?buscar=&estado= (client name, phone, document or number; the visible state). */
internal fun ServidorNorrorix.listarCotizaciones(p: Peticion): Respuesta {
    val buscar = normalizar(p.query["buscar"].orEmpty().trim())
    val estado = p.query["estado"].orEmpty().trim()
    val lista = cotizaciones
        .filter { estado.isEmpty() || estadoVisible(it) == estado }
        .filter { buscar.isEmpty() || normalizar("${it.clienteNombre} ${it.clienteTelefono} ${it.clienteDocumento} COT-%04d".format(it.numero)).contains(buscar) }
        .sortedByDescending { it.id }
    return ok("cotizaciones" to JSONArray(lista.map { cotizacionJson(it) }))
}

/** POST /api/cotizaciones/{id}/estado `{estado}`. */
internal fun ServidorNorrorix.cambiarEstadoCotizacion(p: Peticion): Respuesta {
    val c = cotizacionPorId(p)
    val nuevo = p.json().optString("estado").trim()
    if (nuevo !in setOf("pendiente", "aceptada", "rechazada")) throw ErrorApi(400, "Estado no válido: $nuevo")
    c.estado = nuevo
    return ok("cotizacion" to cotizacionJson(c))
}

/** POST / (new) and PUT /{id}: the client, the event, the conditions and at least one line. */
internal fun ServidorNorrorix.guardarCotizacion(p: Peticion, existente: Cotizacion?): Respuesta {
    val b = p.json()
    val cliente = b.optString("clienteNombre").trim()
    if (cliente.isEmpty()) throw ErrorApi(400, "Escriba el nombre del cliente.")
    val arr = b.optJSONArray("lineas") ?: JSONArray()
    val lineas = (0 until arr.length()).map { arr.getJSONObject(it) }.map {
        LineaCot(if (it.isNull("articuloId")) null else it.optInt("articuloId"), it.optString("descripcion").trim(), it.optDouble("cantidad", 0.0), it.optDouble("precio", 0.0))
    }
    if (lineas.isEmpty()) throw ErrorApi(400, "La cotización no tiene líneas.")
    val c = existente ?: Cotizacion(
        datos.siguienteId("cotizacion", 2), (cotizaciones.maxOfOrNull { it.numero } ?: 0) + 1, "pendiente", cliente,
        emitidaEl = LocalDate.now(ServidorNorrorix.ZONA), usuario = usuarioDe(p.sesion!!).username,
    ).also { cotizaciones += it }
    c.clienteNombre = cliente
    c.clienteTelefono = b.optString("clienteTelefono").trim()
    c.clienteDocumento = b.optString("clienteDocumento").trim()
    c.personaId = if (b.isNull("personaId")) null else b.optInt("personaId")
    c.eventoNombre = b.optString("eventoNombre").trim()
    c.eventoFecha = if (b.isNull("eventoFecha")) null else b.optString("eventoFecha").trim().ifEmpty { null }
    c.eventoLugar = b.optString("eventoLugar").trim()
    c.eventoPersonas = b.optString("eventoPersonas").trim().toIntOrNull()
    c.validezDias = b.optInt("validezDias", 15)
    c.notas = b.optString("notas").trim()
    c.descuento = b.optDouble("descuento", 0.0)
    c.lineas = lineas
    return ok("cotizacion" to cotizacionJson(c))
}
