/*
 * Stand-in for the app's server: the reports (shared/server-api.md §U) of sales (/api/reporte-venta/...),
 * article movements (/api/movimientos-articulos/listado), sales by article
 * (/api/reporte-venta-articulos/consolidado) and the sales flow (/api/reporte_flujo_ventas/), on
 * ServidorNorrorix's state: they read Datos.ventas and Datos.movimientos; a delivery sale's sheet is the
 * delivery kept on it (EstadoDomicilios.vendidas). Voiding a sale restores its stock through
 * moverExistencia (motivo anulacion).
 */
package com.norrorix.stubs

import com.norrorix.stubs.ServidorNorrorix.ErrorApi
import com.norrorix.stubs.ServidorNorrorix.Peticion
import com.norrorix.stubs.ServidorNorrorix.Respuesta
import com.norrorix.stubs.ServidorNorrorix.Ruta
import com.norrorix.stubs.ServidorNorrorix.Venta
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject
import kotlin.concurrent.withLock

/** When and by whom a sale was voided. */
internal class Anulacion(val en: String, val por: String)

internal class EstadoReportes {
    val anulaciones = mutableMapOf<Int, Anulacion>()
}

internal val ServidorNorrorix.reportes: EstadoReportes get() = datos.area("reportes") { EstadoReportes() }

internal fun ServidorNorrorix.anulacionDe(ventaId: Int): Anulacion? = reportes.anulaciones[ventaId]

internal fun ServidorNorrorix.rutasReportes(): List<Ruta> = listOf(
    Ruta("GET", "/api/reporte-venta/ventas", publica = false) { p -> listarVentasReporte(p) },
    Ruta("GET", "/api/reporte-venta/ventas/{id}", publica = false) { p -> ok("venta" to ventaJson(ventaPorId(p))) },
    Ruta("GET", "/api/reporte-venta/ventas/{id}/entrega", publica = false) { p -> entregaDeVenta(p) },
    Ruta("GET", "/api/reporte-venta/ventas/{id}/entrega/evidencia", publica = false) { p ->
        if (!entregaVendida(p).tieneFoto) throw ErrorApi(404, "La entrega no tiene foto de evidencia.")
        Respuesta(200, IMAGEN_DE_MUESTRA, "image/png")
    },
    Ruta("GET", "/api/reporte-venta/ventas/{id}/comprobante", publica = false) { p ->
        ventaPorId(p)
        Respuesta(200, IMAGEN_DE_MUESTRA, "image/png")
    },
    Ruta("POST", "/api/reporte-venta/ventas/{id}/imprimir", publica = false) { p ->
        ventaPorId(p)
        ok("hay_impresora" to true, "lugar" to "caja")
    },
    Ruta("POST", "/api/reporte-venta/ventas/{id}/anular", publica = false) { p -> anularVenta(p) },
    Ruta("GET", "/api/movimientos-articulos/listado", publica = false) { p -> listarMovimientos(p) },
    Ruta("GET", "/api/reporte-venta-articulos/consolidado", publica = false) { p -> consolidadoArticulos(p) },
    Ruta("GET", "/api/reporte_flujo_ventas", publica = false) { p -> flujoVentas(p) },
)

/** Whether sale [id] is void in the stand-in (tests). */
fun ServidorNorrorix.ventaAnulada(id: Int): Boolean = candado.withLock { datos.ventas.first { it.id == id }.anulada }

// --- Reporte de ventas -----------------------------------------------------------------------

/** A plain placeholder image (a small solid PNG): the receipt and the delivery evidence. */
internal val IMAGEN_DE_MUESTRA: ByteArray = java.util.Base64.getDecoder().decode(
    "iVBORw0KGgoAAAANSUhEUgAAAAgAAAAICAIAAABLbSncAAAAD0lEQVR4nGOYhwMwDC0JAE16doF3MWTkAAAAAElFTkSuQmCC"
)

private fun ServidorNorrorix.ventaPorId(p: Peticion): Venta {
    val id = p.entero("id")
    return datos.ventas.firstOrNull { it.id == id } ?: throw ErrorApi(404, "No existe la venta #$id.")
}

/** What the sale charged: its lines less the discount, plus the delivery fee and the tip. */
private fun totalCobrado(v: Venta) = v.total + v.propina

private fun ServidorNorrorix.listarVentasReporte(p: Peticion): Respuesta {
    val (desde, hasta) = rango(p)
    val usuario = p.query["usuario"]?.takeIf { it.isNotBlank() }
    val origen = p.query["origen"]?.takeIf { it.isNotBlank() }
    val metodo = p.query["metodo"]?.takeIf { it.isNotBlank() }
    val lista = datos.ventas
        .filter { diaDe(it.creadoEn).let { d -> !d.isBefore(desde) && !d.isAfter(hasta) } }
        .filter { usuario == null || it.usuario == usuario }
        .filter { origen == null || it.origen == origen }
        .filter { v -> metodo == null || v.pagos.any { it.metodo == metodo } }
        .sortedByDescending { it.creadoEn }
    return ok("ventas" to JSONArray(lista.map { v ->
        JSONObject()
            .put("id", v.id)
            .put("origen", v.origen)
            .put("mesa_numero", v.mesaNumero ?: JSONObject.NULL)
            .put("usuario_username", v.usuario ?: JSONObject.NULL)
            .put("cliente_nombre", v.clienteNombre ?: JSONObject.NULL)
            .put("tipo_factura", v.tipoFactura)
            .put("total", totalCobrado(v))
            .put("propina", v.propina)
            .put("anulada", v.anulada)
            .put("creado_en", v.creadoEn)
            .put("metodos_pago", JSONArray(v.pagos.map { it.metodo }.distinct()))
            .put("subtotal", v.subtotal)
            .put("descuento", v.descuento)
    }))
}

internal fun ServidorNorrorix.ventaJson(v: Venta): JSONObject {
    val anulacion = anulacionDe(v.id)
    return JSONObject()
        .put("id", v.id)
        .put("origen", v.origen)
        .put("mesa_numero", v.mesaNumero ?: JSONObject.NULL)
        .put("usuario_username", v.usuario ?: JSONObject.NULL)
        .put("cliente_nombre", v.clienteNombre ?: JSONObject.NULL)
        .put("tipo_factura", v.tipoFactura)
        .put("subtotal", v.subtotal)
        .put("propina", v.propina)
        .put("descuento", v.descuento)
        .put("domicilio", v.domicilio)
        .put("total", totalCobrado(v))
        .put("anulada", v.anulada)
        .put("anulada_en", anulacion?.en ?: JSONObject.NULL)
        .put("anulada_por", anulacion?.por ?: JSONObject.NULL)
        .put("anulada_motivo", v.motivoAnulacion ?: JSONObject.NULL)
        .put("creado_en", v.creadoEn)
        .put("items", JSONArray(v.items.map { l ->
            JSONObject().put("nombre", l.nombre).put("cantidad", l.cantidad.toInt()).put("precio_unitario", l.precioUnitario).put("subtotal", l.subtotal)
        }))
        .put("pagos", JSONArray((v.pagos + v.abonos).map { p ->
            JSONObject().put("metodo", p.metodo).put("monto", p.monto).put("moneda", datos.configuracion.monedaBase).put("es_domicilio", v.origen == "domicilio")
        }))
        .put("comprobante_id", v.id)
        .put("tiene_entrega", v.id in estadoDomicilios.vendidas)
}

private fun ServidorNorrorix.entregaVendida(p: Peticion): EntregaVendida {
    val v = ventaPorId(p)
    return estadoDomicilios.vendidas[v.id] ?: throw ErrorApi(404, "La venta #${v.id} no tiene entrega.")
}

/** The delivery sheet of a delivery's sale, from the delivery kept on it: courier, steps, evidence. */
private fun ServidorNorrorix.entregaDeVenta(p: Peticion): Respuesta {
    val e = entregaVendida(p)
    return ok("entrega" to JSONObject()
        .put("domiciliario_nombre", e.domiciliarioNombre ?: JSONObject.NULL)
        .put("domiciliario_placa", e.domiciliarioPlaca ?: JSONObject.NULL)
        .put("llamada_en", e.llamadaEn ?: JSONObject.NULL)
        .put("asignada_en", e.asignadaEn ?: JSONObject.NULL)
        .put("cerrada_en", e.cerradaEn)
        .put("evidencia_nota", e.evidenciaNota ?: JSONObject.NULL)
        .put("tiene_foto", e.tieneFoto))
}

private fun ServidorNorrorix.anularVenta(p: Peticion): Respuesta {
    val v = ventaPorId(p)
    val motivo = p.json().optString("motivo").trim()
    if (motivo.isEmpty()) throw ErrorApi(400, "Escriba el motivo de la anulación.", "motivo_requerido")
    if (v.anulada) throw ErrorApi(409, "La venta #${v.id} ya está anulada.")
    val usuario = p.sesion!!.username
    v.anulada = true
    v.motivoAnulacion = motivo
    reportes.anulaciones[v.id] = Anulacion(marcaDeTiempo(), usuario)
    // Lo vendido vuelve a la existencia.
    for (linea in v.items) moverExistencia(linea.articuloId, enBase(linea.articuloId, linea.cantidad), "anulacion", usuario, ventaId = v.id)
    return ok("venta" to ventaJson(v))
}

// --- Movimientos de artículos ----------------------------------------------------------------

private const val LIMITE_MOVIMIENTOS = 500

private fun ServidorNorrorix.listarMovimientos(p: Peticion): Respuesta {
    val (desde, hasta) = rango(p)
    val motivo = p.query["motivo"]?.trim().orEmpty()
    val buscar = normalizar(p.query["buscar"]?.trim().orEmpty())
    val articulos = datos.articulos.associateBy { it.id }
    val todos = datos.movimientos
        .filter { diaDe(it.creadoEn).let { d -> !d.isBefore(desde) && !d.isAfter(hasta) } }
        .filter { motivo.isEmpty() || it.motivo == motivo }
        .filter { m -> buscar.isEmpty() || articulos[m.articuloId]?.let { normalizar("${it.nombre} ${it.referencia}").contains(buscar) } == true }
        .sortedByDescending { it.id }
    val lista = todos.take(LIMITE_MOVIMIENTOS)
    return ok(
        "movimientos" to JSONArray(lista.map { m ->
            val a = articulos[m.articuloId]
            JSONObject()
                .put("id", m.id)
                .put("articulo_id", m.articuloId)
                .put("articulo_nombre", a?.nombre ?: "")
                .put("unidad", a?.unidad ?: "")
                .put("cantidad", m.cantidad)
                .put("existencia_antes", m.existenciaAntes)
                .put("existencia_despues", m.existenciaDespues)
                .put("motivo", m.motivo)
                .put("venta_id", m.ventaId ?: JSONObject.NULL)
                .put("compra_id", m.compraId ?: JSONObject.NULL)
                .put("devolucion_compra_id", m.devolucionCompraId ?: JSONObject.NULL)
                .put("usuario_username", m.usuario ?: "")
                .put("creado_en", m.creadoEn)
        }),
        "resumen" to JSONObject()
            .put("total", todos.size)
            .put("articulos", todos.map { it.articuloId }.distinct().size)
            .put("entradas", todos.count { it.cantidad > 0 })
            .put("salidas", todos.count { it.cantidad < 0 }),
        "truncado" to (todos.size > lista.size),
        "limite" to LIMITE_MOVIMIENTOS,
    )
}

// --- Venta de artículos ----------------------------------------------------------------------

/** The tax rate of an article's impuesto_tipo, read as the app writes it: "iva" 19 %, "inc" 8 %, anything else 0. */
private fun tasaIva(tipo: String?): Double = when (tipo) { "iva" -> 0.19; "inc" -> 0.08; else -> 0.0 }

private fun ServidorNorrorix.consolidadoArticulos(p: Peticion): Respuesta {
    val (desde, hasta) = rango(p)
    val buscar = normalizar(p.query["buscar"]?.trim().orEmpty())
    val lineas = datos.ventas
        .filter { !it.anulada && diaDe(it.creadoEn).let { d -> !d.isBefore(desde) && !d.isAfter(hasta) } }
        .flatMap { it.items }
        .filter { buscar.isEmpty() || normalizar(it.nombre).contains(buscar) }
    val articulos = datos.articulos.associateBy { it.id }
    val filas = lineas.groupBy { it.articuloId?.toString() ?: "libre:${it.nombre}" }.values.map { grupo ->
        val primera = grupo.first()
        val articulo = articulos[primera.articuloId]
        val total = grupo.sumOf { it.subtotal }
        val sinIva = total / (1 + tasaIva(articulo?.impuestoTipo))
        val costo = grupo.sumOf { it.cantidad * it.costoUnitario }
        val costoConocido = articulo != null && grupo.all { it.costoUnitario > 0 }
        val ganancia = sinIva - costo
        JSONObject()
            .put("articulo_id", articulo?.id ?: JSONObject.NULL)
            .put("nombre", articulo?.nombre ?: primera.nombre)
            .put("registros", grupo.size)
            .put("cantidad", grupo.sumOf { it.cantidad })
            .put("subtotal_sin_iva", redondeo2(sinIva))
            .put("valor_iva", redondeo2(total - sinIva))
            .put("total_vendido", redondeo2(total))
            .put("costo_total", redondeo2(costo))
            .put("ganancia", redondeo2(ganancia))
            .put("margen_pct", if (sinIva != 0.0) redondeo2(ganancia / sinIva * 100) else 0.0)
            .put("costo_conocido", costoConocido)
    }.sortedByDescending { it.getDouble("total_vendido") }
    val total = filas.sumOf { it.getDouble("total_vendido") }
    val sinIva = filas.sumOf { it.getDouble("subtotal_sin_iva") }
    val costo = filas.sumOf { it.getDouble("costo_total") }
    return ok(
        "articulos" to JSONArray(filas),
        "totales" to JSONObject()
            .put("articulos", filas.size)
            .put("cantidad", filas.sumOf { it.getDouble("cantidad") })
            .put("total_vendido", redondeo2(total))
            .put("costo_total", redondeo2(costo))
            .put("ganancia", redondeo2(sinIva - costo))
            .put("margen_pct", if (sinIva != 0.0) redondeo2((sinIva - costo) / sinIva * 100) else 0.0)
            .put("articulos_sin_costo", filas.count { !it.getBoolean("costo_conocido") }),
    )
}

private fun redondeo2(v: Double) = Math.round(v * 100.0) / 100.0

// --- Flujo de ventas -------------------------------------------------------------------------

private val DIAS_SEMANA = listOf("Lun", "Mar", "Mié", "Jue", "Vie", "Sáb", "Dom")

/** GET /api/reporte_flujo_ventas/: the sales of a day by hour, of a range by day, or by weekday. */
private fun ServidorNorrorix.flujoVentas(p: Peticion): Respuesta {
    val modo = p.query["modo"]?.trim().orEmpty()
    val hoy = LocalDate.now(ServidorNorrorix.ZONA)
    val (desde, hasta) = if (modo == "hora") {
        val fecha = p.query["fecha"]?.let { runCatching { LocalDate.parse(it) }.getOrNull() } ?: hoy
        fecha to fecha
    } else {
        rango(p)
    }
    val ventas = datos.ventas.filter { !it.anulada && diaDe(it.creadoEn).let { d -> !d.isBefore(desde) && !d.isAfter(hasta) } }
    fun tramo(label: String, grupo: List<Venta>, dow: Int? = null) = JSONObject()
        .put("label", label).put("ventas", grupo.size).put("total", grupo.sumOf { it.total }).put("dow", dow ?: JSONObject.NULL)
    val tramos = when (modo) {
        "hora" -> (0..23).map { h -> tramo("%02d:00".format(h), ventas.filter { it.creadoEn.substring(11, 13).toInt() == h }) }
        "dia" -> generateSequence(desde) { it.plusDays(1) }.takeWhile { !it.isAfter(hasta) }
            .map { d -> tramo(d.toString(), ventas.filter { diaDe(it.creadoEn) == d }) }.toList()
        "semana" -> (1..7).map { dow -> tramo(DIAS_SEMANA[dow - 1], ventas.filter { diaDe(it.creadoEn).dayOfWeek.value == dow }, dow) }
        else -> throw ErrorApi(400, "Modo desconocido: $modo")
    }
    val serie = JSONObject()
        .put("modo", modo)
        .put("buckets", JSONArray(tramos))
        .put("totales", JSONObject().put("ventas", ventas.size).put("total", ventas.sumOf { it.total }))
    if (modo == "hora") serie.put("fecha", desde.toString()) else serie.put("desde", desde.toString()).put("hasta", hasta.toString())
    return ok("serie" to serie)
}
