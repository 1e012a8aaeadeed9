/*
 * Stand-in for the app's server: purchases, supplier returns, accounts payable and accounts
 * receivable (shared/server-api.md §2 O, P, Q), on ServidorNorrorix's state. A purchase raises
 * stock and a return lowers it through moverExistencia; receivables are the underpaid sales of
 * Datos.ventas. Seeds a purchase on credit, a return and an underpaid sale so each report shows rows.
 */
package com.norrorix.stubs

import com.norrorix.stubs.ServidorNorrorix.ErrorApi
import com.norrorix.stubs.ServidorNorrorix.LineaVenta
import com.norrorix.stubs.ServidorNorrorix.PagoVenta
import com.norrorix.stubs.ServidorNorrorix.Peticion
import com.norrorix.stubs.ServidorNorrorix.Respuesta
import com.norrorix.stubs.ServidorNorrorix.Ruta
import com.norrorix.stubs.ServidorNorrorix.Venta
import com.norrorix.stubs.ServidorNorrorix.ZONA
import com.norrorix.stubs.ServidorNorrorix.candado
import com.norrorix.stubs.ServidorNorrorix.datos
import com.norrorix.stubs.ServidorNorrorix.exigirTurno
import com.norrorix.stubs.ServidorNorrorix.marcaDeTiempo
import com.norrorix.stubs.ServidorNorrorix.moverExistencia
import com.norrorix.stubs.ServidorNorrorix.normalizar
import com.norrorix.stubs.ServidorNorrorix.ok
import java.time.LocalDate
import kotlin.concurrent.withLock
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject

internal fun ServidorNorrorix.rutasCompras(): List<Ruta> = listOf(
    Ruta("GET", "/api/compras", publica = false) { p -> listarCompras(p) },
    Ruta("POST", "/api/compras", publica = false) { p -> registrarCompra(p) },
    Ruta("GET", "/api/compras/{id}", publica = false) { p -> ok("compra" to detalleCompraJson(compraDe(p))) },
    Ruta("POST", "/api/compras/{id}/anular", publica = false) { p -> anularCompra(p) },
    Ruta("GET", "/api/devoluciones-compra", publica = false) { p -> listarDevoluciones(p) },
    Ruta("POST", "/api/devoluciones-compra", publica = false) { p -> registrarDevolucion(p) },
    Ruta("GET", "/api/cuentas_por_pagar", publica = false) { p -> listarCuentasPorPagar(p) },
    Ruta("GET", "/api/cuentas_por_pagar/{id}", publica = false) { p -> ok("cuenta" to detalleCompraJson(cuentaPorPagarDe(p))) },
    Ruta("POST", "/api/cuentas_por_pagar/{id}/abonar", publica = false) { p -> abonarCuentaPorPagar(p) },
    Ruta("GET", "/api/cuentas_por_cobrar", publica = false) { p -> listarCuentasPorCobrar(p) },
    Ruta("GET", "/api/cuentas_por_cobrar/{id}", publica = false) { p -> ok("cuenta" to cuentaPorCobrarJson(cuentaPorCobrarDe(p))) },
    Ruta("POST", "/api/cuentas_por_cobrar/{id}/abonar", publica = false) { p -> abonarCuentaPorCobrar(p) },
)

// --- Estado del área -----------------------------------------------------------------------------

internal class ItemCompraStub(val articuloId: Int?, val nombre: String, val cantidad: Double, val costo: Double, val iva: Double, val vence: String?) {
    val base: Double get() = cantidad * costo
    val subtotal: Double get() = base * (1 + iva / 100)
}

internal class CompraStub(
    val id: Int,
    val proveedorId: Int?,
    val proveedorNombre: String,
    val proveedorNit: String?,
    val items: List<ItemCompraStub>,
    val pagos: List<PagoVenta>,
    val usuario: String?,
    val creadoEn: String,
    val clave: String?,
) {
    /** Later payments (cuentas por pagar) and supplier returns applied to this account. */
    val abonos = mutableListOf<PagoVenta>()
    val devoluciones = mutableListOf<Pair<DevolucionStub, Double>>()
    var anulada = false
    var anuladaEn: String? = null
    var anuladaPor: String? = null
    var anuladaMotivo: String? = null
    var saldadaEn: String? = null

    val subtotal: Double get() = items.sumOf { it.base }
    val iva: Double get() = items.sumOf { it.subtotal - it.base }
    val total: Double get() = items.sumOf { it.subtotal }
    val pagado: Double get() = pagos.sumOf { it.monto } + abonos.sumOf { it.monto } + devoluciones.sumOf { it.second }
    val saldo: Double get() = max(0.0, total - pagado)

    /** Left something unpaid when registered: it is (or was) a cuenta por pagar. */
    val aCredito: Boolean get() = pagos.sumOf { it.monto } < total - 0.005
}

internal class DevolucionStub(
    val id: Int,
    val proveedorId: Int?,
    val proveedorNombre: String,
    val proveedorNit: String?,
    val items: List<ItemCompraStub>,
    val motivo: String,
    val aplicadoCuenta: Double,
    val aplicadoCambio: Double,
    val pagos: List<PagoVenta>,
    val usuario: String?,
    val creadoEn: String,
    val clave: String?,
) {
    val total: Double get() = items.sumOf { it.base }
    val aplicadoCaja: Double get() = pagos.sumOf { it.monto }
}

internal class EstadoCompras(datos: ServidorNorrorix.Datos) {
    val compras = mutableListOf<CompraStub>()
    val devoluciones = mutableListOf<DevolucionStub>()

    /** When an underpaid sale was settled (ventaId → time). */
    val ventasSaldadas = mutableMapOf<Int, String>()

    /** idempotencia_clave of the payments already applied (CxC, CxP). */
    val clavesAbono = mutableSetOf<String>()

    init {
        // A little history: yesterday's purchase on credit from the seeded supplier and a return
        // applied to its account (the sale that left a client a balance is in Datos's seed).
        val ayer = LocalDate.now(ZONA).minusDays(1)
        val proveedor = datos.personas.first { it.esProveedor }
        val compra = CompraStub(
            datos.siguienteId("compra"), proveedor.id, proveedor.nombre, proveedor.nit,
            listOf(
                ItemCompraStub(8, "Arroz blanco", 10.0, 4500.0, 0.0, "${ayer.plusMonths(6)}"),
                ItemCompraStub(9, "Pechuga de pollo", 5.0, 18000.0, 0.0, null),
            ),
            listOf(PagoVenta("efectivo", 50000.0)), "admin", "${ayer}T10:15:00-05:00", null,
        )
        compras += compra
        val devolucion = DevolucionStub(
            datos.siguienteId("devolucion_compra"), proveedor.id, proveedor.nombre, proveedor.nit,
            listOf(ItemCompraStub(9, "Pechuga de pollo", 1.0, 18000.0, 0.0, null)),
            "Un paquete llegó descongelado", 18000.0, 0.0, emptyList(), "admin", "${ayer}T11:00:00-05:00", null,
        )
        devoluciones += devolucion
        compra.devoluciones += devolucion to 18000.0
    }
}

internal fun ServidorNorrorix.estadoCompras(): EstadoCompras = datos.area("compras") { EstadoCompras(datos) }

// --- Lectura para las pruebas ----------------------------------------------------------------------

/** Existencia de un artículo, para las pruebas. */
fun ServidorNorrorix.existenciaDe(articuloId: Int): Double = candado.withLock { datos.articulos.first { it.id == articuloId }.existencia }

/** Lo que aún se le debe al proveedor (compras no anuladas), para las pruebas. */
fun ServidorNorrorix.saldoConProveedor(proveedorId: Int): Double = candado.withLock { saldoProveedor(proveedorId) }

/** Las compras registradas como (id, total, saldo, anulada), para las pruebas. */
fun ServidorNorrorix.comprasRegistradas(): List<List<Any>> =
    candado.withLock { estadoCompras().compras.map { listOf(it.id, it.total, it.saldo, it.anulada) } }

/** Saldo pendiente de una venta, para las pruebas. */
fun ServidorNorrorix.saldoDeVenta(ventaId: Int): Double = candado.withLock { datos.ventas.first { it.id == ventaId }.saldo }

// --- Compras --------------------------------------------------------------------------------------

private fun ServidorNorrorix.saldoProveedor(proveedorId: Int): Double =
    estadoCompras().compras.filter { it.proveedorId == proveedorId && !it.anulada }.sumOf { it.saldo }

/** "yyyy-MM-dd…" dentro del rango `desde`/`hasta` (cada uno opcional). */
private fun enRango(creadoEn: String?, p: Peticion): Boolean {
    val dia = creadoEn?.take(10) ?: return true
    val desde = p.query["desde"]?.takeIf { it.isNotBlank() }
    val hasta = p.query["hasta"]?.takeIf { it.isNotBlank() }
    return (desde == null || dia >= desde) && (hasta == null || dia <= hasta)
}

private fun ServidorNorrorix.listarCompras(p: Peticion): Respuesta {
    p.query["proveedorId"]?.let { id -> return ok("saldo" to saldoProveedor(id.toIntOrNull() ?: -1)) }
    val lista = estadoCompras().compras.filter { enRango(it.creadoEn, p) }.sortedByDescending { it.creadoEn }
    return ok("compras" to JSONArray(lista.map { compraJson(it) }))
}

private fun compraJson(c: CompraStub): JSONObject = JSONObject()
    .put("id", c.id)
    .put("proveedorNombre", c.proveedorNombre)
    .put("proveedorNit", c.proveedorNit ?: JSONObject.NULL)
    .put("subtotal", c.subtotal)
    .put("iva", c.iva)
    .put("total", c.total)
    .put("pagado", c.pagado)
    .put("saldo", c.saldo)
    .put("usuario", c.usuario ?: JSONObject.NULL)
    .put("anulada", c.anulada)
    .put("anuladaEn", c.anuladaEn ?: JSONObject.NULL)
    .put("anuladaPor", c.anuladaPor ?: JSONObject.NULL)
    .put("anuladaMotivo", c.anuladaMotivo ?: JSONObject.NULL)
    .put("creadoEn", c.creadoEn)
    .put("saldadaEn", c.saldadaEn ?: JSONObject.NULL)
    .put("articulos", c.items.size)

/** COMPRA + items, pagos (also later payments) and the returns applied to it; CXP detail too. */
private fun detalleCompraJson(c: CompraStub): JSONObject = compraJson(c)
    .put("items", JSONArray(c.items.map {
        JSONObject().put("nombre", it.nombre).put("cantidad", it.cantidad).put("costoUnitario", it.costo)
            .put("ivaPct", it.iva).put("subtotal", it.subtotal).put("vence", it.vence ?: JSONObject.NULL)
    }))
    .put("pagos", JSONArray((c.pagos + c.abonos).map { JSONObject().put("metodo", it.metodo).put("monto", it.monto) }))
    .put("devoluciones", JSONArray(c.devoluciones.map { (d, monto) ->
        JSONObject().put("devolucionId", d.id).put("monto", monto).put("creadoEn", d.creadoEn)
    }))

private fun ServidorNorrorix.compraDe(p: Peticion): CompraStub {
    val id = p.entero("id")
    return estadoCompras().compras.firstOrNull { it.id == id } ?: throw ErrorApi(404, "La compra #$id no existe.")
}

private fun itemsDe(cuerpo: JSONObject, conIva: Boolean): List<ItemCompraStub> {
    val arr = cuerpo.optJSONArray("items") ?: JSONArray()
    return (0 until arr.length()).map { i ->
        val o = arr.getJSONObject(i)
        ItemCompraStub(
            o.optInt("articuloId").takeIf { it > 0 }, o.optString("nombre"), o.optDouble("cantidad", 0.0),
            o.optDouble("costo", 0.0), if (conIva) o.optDouble("iva", 0.0) else 0.0,
            o.optString("vence").takeIf { conIva && !o.isNull("vence") && it.isNotBlank() },
        )
    }.also { items ->
        if (items.isEmpty()) throw ErrorApi(400, "Agregue al menos un artículo.")
        if (items.any { it.cantidad <= 0 || it.costo < 0 }) throw ErrorApi(400, "Cantidades y costos deben ser positivos.")
    }
}

private fun pagosDe(cuerpo: JSONObject): List<PagoVenta> {
    val arr = cuerpo.optJSONArray("pagos") ?: JSONArray()
    return (0 until arr.length()).map { arr.getJSONObject(it) }
        .map { PagoVenta(it.optString("metodo"), it.optDouble("monto", 0.0)) }
        .filter { it.monto > 0 }
}

/** Base units the stock moves: see [ServidorNorrorix.Datos.enBase]. */
internal fun ServidorNorrorix.enBase(articuloId: Int?, cantidad: Double): Double = datos.enBase(articuloId, cantidad)

private fun ServidorNorrorix.registrarCompra(p: Peticion): Respuesta {
    val cuerpo = p.json()
    val estado = estadoCompras()
    val clave = cuerpo.optString("idempotenciaClave").takeIf { it.isNotBlank() }
    estado.compras.firstOrNull { clave != null && it.clave == clave }?.let { previa ->
        return ok("compra" to JSONObject().put("id", previa.id).put("total", previa.total)
            .put("pagado", previa.pagado).put("saldo", previa.saldo).put("repetida", true))
    }
    exigirTurno()
    val items = itemsDe(cuerpo, conIva = true)
    val pagos = pagosDe(cuerpo)
    val proveedorId = if (cuerpo.isNull("proveedorId")) null else cuerpo.optInt("proveedorId")
    val compra = CompraStub(
        datos.siguienteId("compra"), proveedorId, cuerpo.optString("proveedorNombre"),
        cuerpo.optString("proveedorNit").takeIf { !cuerpo.isNull("proveedorNit") && it.isNotBlank() },
        items, pagos, p.sesion?.username, marcaDeTiempo(), clave,
    )
    // Without a supplier nothing can stay on credit.
    if (proveedorId == null && compra.saldo > 0.005) throw ErrorApi(400, "Sin proveedor la compra debe pagarse completa.")
    estado.compras += compra
    for (item in items) moverExistencia(item.articuloId, enBase(item.articuloId, item.cantidad), "compra", compra.usuario, compraId = compra.id)
    return ok("compra" to JSONObject().put("id", compra.id).put("total", compra.total)
        .put("pagado", compra.pagado).put("saldo", compra.saldo).put("repetida", false))
}

private fun ServidorNorrorix.anularCompra(p: Peticion): Respuesta {
    val compra = compraDe(p)
    val motivo = p.json().optString("motivo").trim()
    if (motivo.isEmpty()) throw ErrorApi(400, "Escriba el motivo de la anulación.", "motivo_requerido")
    if (compra.anulada) throw ErrorApi(409, "La compra #${compra.id} ya estaba anulada.")
    exigirTurno()
    compra.anulada = true
    compra.anuladaEn = marcaDeTiempo()
    compra.anuladaPor = p.sesion?.username
    compra.anuladaMotivo = motivo
    for (item in compra.items) {
        moverExistencia(item.articuloId, -enBase(item.articuloId, item.cantidad), "compra_anulada", compra.anuladaPor, compraId = compra.id)
    }
    return ok("compra" to detalleCompraJson(compra))
}

// --- Devoluciones a proveedores -----------------------------------------------------------------------

private fun ServidorNorrorix.listarDevoluciones(p: Peticion): Respuesta {
    val lista = estadoCompras().devoluciones.filter { enRango(it.creadoEn, p) }.sortedByDescending { it.creadoEn }
    return ok("devoluciones" to JSONArray(lista.map { d ->
        JSONObject()
            .put("id", d.id)
            .put("proveedorNombre", d.proveedorNombre)
            .put("proveedorNit", d.proveedorNit ?: JSONObject.NULL)
            .put("total", d.total)
            .put("aplicadoCuenta", d.aplicadoCuenta)
            .put("aplicadoCaja", d.aplicadoCaja)
            .put("aplicadoCambio", d.aplicadoCambio)
            .put("motivo", d.motivo)
            .put("usuario", d.usuario ?: JSONObject.NULL)
            .put("creadoEn", d.creadoEn)
            .put("items", JSONArray(d.items.map {
                JSONObject().put("nombre", it.nombre).put("cantidad", it.cantidad)
                    .put("costo_unitario", it.costo).put("subtotal", it.subtotal)
            }))
            .put("pagos", JSONArray(d.pagos.map { JSONObject().put("metodo", it.metodo).put("monto", it.monto) }))
    }))
}

private fun devolucionJson(d: DevolucionStub, repetida: Boolean) = JSONObject()
    .put("id", d.id).put("total", d.total).put("aplicadoCuenta", d.aplicadoCuenta)
    .put("aplicadoCaja", d.aplicadoCaja).put("aplicadoCambio", d.aplicadoCambio).put("repetida", repetida)

private fun ServidorNorrorix.registrarDevolucion(p: Peticion): Respuesta {
    val cuerpo = p.json()
    val estado = estadoCompras()
    val clave = cuerpo.optString("idempotenciaClave").takeIf { it.isNotBlank() }
    estado.devoluciones.firstOrNull { clave != null && it.clave == clave }?.let { return ok("devolucion" to devolucionJson(it, true)) }
    exigirTurno()
    val items = itemsDe(cuerpo, conIva = false)
    val proveedorId = if (cuerpo.isNull("proveedorId")) null else cuerpo.optInt("proveedorId")
    val aplicadoCuenta = max(0.0, cuerpo.optDouble("aplicadoCuenta", 0.0))
    val devolucion = DevolucionStub(
        datos.siguienteId("devolucion_compra"), proveedorId, cuerpo.optString("proveedorNombre"),
        cuerpo.optString("proveedorNit").takeIf { !cuerpo.isNull("proveedorNit") && it.isNotBlank() },
        items, cuerpo.optString("motivo").trim(), aplicadoCuenta, max(0.0, cuerpo.optDouble("cambioArticulo", 0.0)),
        pagosDe(cuerpo), p.sesion?.username, marcaDeTiempo(), clave,
    )
    if (devolucion.motivo.isEmpty()) throw ErrorApi(400, "Escriba el motivo de la devolución.", "motivo_requerido")
    val liquidado = devolucion.aplicadoCuenta + devolucion.aplicadoCaja + devolucion.aplicadoCambio
    if (kotlin.math.abs(liquidado - devolucion.total) > 0.01) throw ErrorApi(400, "La liquidación no coincide con el total devuelto.")
    // The supplier-account part lowers what is owed to the supplier, oldest purchase first.
    val pendientes = estado.compras.filter { it.proveedorId == proveedorId && proveedorId != null && !it.anulada && it.saldo > 0.005 }
        .sortedBy { it.creadoEn }
    if (aplicadoCuenta > pendientes.sumOf { it.saldo } + 0.01) throw ErrorApi(409, "El abono a la cuenta supera el saldo con el proveedor.")
    var porAplicar = aplicadoCuenta
    for (compra in pendientes) {
        if (porAplicar <= 0.005) break
        val parte = minOf(porAplicar, compra.saldo)
        compra.devoluciones += devolucion to parte
        if (compra.saldo <= 0.005) compra.saldadaEn = devolucion.creadoEn
        porAplicar -= parte
    }
    estado.devoluciones += devolucion
    for (item in items) {
        moverExistencia(item.articuloId, -enBase(item.articuloId, item.cantidad), "devolucion_compra", devolucion.usuario, devolucionCompraId = devolucion.id)
    }
    return ok("devolucion" to devolucionJson(devolucion, false))
}

// --- Cuentas por pagar ----------------------------------------------------------------------------------

private fun ServidorNorrorix.listarCuentasPorPagar(p: Peticion): Respuesta {
    val saldadas = p.query["estado"] == "saldadas"
    val proveedor = normalizar(p.query["proveedor"].orEmpty().trim())
    val lista = estadoCompras().compras
        .filter { !it.anulada && it.aCredito && (it.saldo <= 0.005) == saldadas && enRango(it.creadoEn, p) }
        .filter { proveedor.isEmpty() || normalizar(it.proveedorNombre).contains(proveedor) }
        .sortedByDescending { it.creadoEn }
    return ok(
        "cuentas" to JSONArray(lista.map { compraJson(it) }),
        "total" to lista.sumOf { it.total }, "pagado" to lista.sumOf { it.pagado }, "saldo" to lista.sumOf { it.saldo },
    )
}

private fun ServidorNorrorix.cuentaPorPagarDe(p: Peticion): CompraStub =
    compraDe(p).takeIf { it.aCredito && !it.anulada } ?: throw ErrorApi(404, "La compra #${p.parametro("id")} no tiene cuenta por pagar.")

/** The amount of a payment: positive and at most the balance (50 cents of tolerance, as the app). */
private fun montoDeAbono(cuerpo: JSONObject, saldo: Double): Double {
    val monto = cuerpo.optDouble("monto", Double.NaN)
    if (monto.isNaN() || monto <= 0) throw ErrorApi(400, "El monto del abono debe ser mayor que cero.")
    if (monto - saldo > 0.5) throw ErrorApi(409, "El abono supera el saldo pendiente.")
    return minOf(monto, saldo)
}

private fun ServidorNorrorix.abonarCuentaPorPagar(p: Peticion): Respuesta {
    val compra = cuentaPorPagarDe(p)
    val cuerpo = p.json()
    val estado = estadoCompras()
    val clave = cuerpo.optString("idempotencia_clave").takeIf { it.isNotBlank() }
    // The same key again counts once: it answers the account as it stands.
    if (clave != null && clave in estado.clavesAbono) return ok("cuenta" to detalleCompraJson(compra))
    exigirTurno()
    val monto = montoDeAbono(cuerpo, compra.saldo)
    compra.abonos += PagoVenta(cuerpo.optString("metodo").ifBlank { "efectivo" }, monto)
    if (compra.saldo <= 0.005) compra.saldadaEn = marcaDeTiempo()
    clave?.let { estado.clavesAbono += it }
    return ok("cuenta" to detalleCompraJson(compra))
}

// --- Cuentas por cobrar -------------------------------------------------------------------------------

/** A sale that left something unpaid when it was charged: it is (or was) a cuenta por cobrar. */
private fun Venta.aCredito(): Boolean = !anulada && pagos.sumOf { it.monto } < total - 0.005

private fun ServidorNorrorix.listarCuentasPorCobrar(p: Peticion): Respuesta {
    val estado = estadoCompras()
    val saldadas = p.query["estado"] == "saldadas"
    val cliente = normalizar(p.query["cliente"].orEmpty().trim())
    val lista = datos.ventas
        .filter { it.aCredito() && (it.saldo <= 0.005) == saldadas && enRango(it.creadoEn, p) }
        .filter { cliente.isEmpty() || normalizar(it.clienteNombre.orEmpty()).contains(cliente) }
        .sortedByDescending { it.creadoEn }
    return ok(
        "cuentas" to JSONArray(lista.map { v ->
            JSONObject().put("id", v.id).put("creadoEn", v.creadoEn).put("origen", v.origen)
                .put("cliente", v.clienteNombre ?: "").put("total", v.total).put("pagado", v.pagado)
                .put("saldo", v.saldo).put("saldadaEn", estado.ventasSaldadas[v.id] ?: JSONObject.NULL)
        }),
        "total" to lista.sumOf { it.total }, "pagado" to lista.sumOf { it.pagado }, "saldo" to lista.sumOf { it.saldo },
    )
}

private fun ServidorNorrorix.cuentaPorCobrarDe(p: Peticion): Venta {
    estadoCompras()
    val id = p.entero("id")
    return datos.ventas.firstOrNull { it.id == id && it.aCredito() } ?: throw ErrorApi(404, "La venta #$id no tiene cuenta por cobrar.")
}

/** CxC detail: snake_case, as the client reads it. */
private fun cuentaPorCobrarJson(v: Venta): JSONObject = JSONObject()
    .put("id", v.id)
    .put("creado_en", v.creadoEn)
    .put("origen", v.origen)
    .put("usuario_username", v.usuario ?: JSONObject.NULL)
    .put("cliente_nombre", v.clienteNombre ?: "")
    .put("total", v.total)
    .put("pagado", v.pagado)
    .put("saldo", v.saldo)
    .put("items", JSONArray(v.items.map {
        JSONObject().put("nombre", it.nombre).put("cantidad", it.cantidad)
            .put("precio_unitario", it.precioUnitario).put("subtotal", it.subtotal)
    }))
    .put("pagos", JSONArray((v.pagos + v.abonos).map { JSONObject().put("metodo", it.metodo).put("monto", it.monto) }))

private fun ServidorNorrorix.abonarCuentaPorCobrar(p: Peticion): Respuesta {
    val venta = cuentaPorCobrarDe(p)
    val cuerpo = p.json()
    val estado = estadoCompras()
    val clave = cuerpo.optString("idempotencia_clave").takeIf { it.isNotBlank() }
    if (clave != null && clave in estado.clavesAbono) return ok("cuenta" to cuentaPorCobrarJson(venta))
    exigirTurno()
    val monto = montoDeAbono(cuerpo, venta.saldo)
    venta.abonos += PagoVenta(cuerpo.optString("metodo").ifBlank { "efectivo" }, monto)
    if (venta.saldo <= 0.005) estado.ventasSaldadas[venta.id] = marcaDeTiempo()
    clave?.let { estado.clavesAbono += it }
    return ok("cuenta" to cuentaPorCobrarJson(venta))
}

// --- Preparación para las pruebas ---------------------------------------------------------------------

/**
 * A charge that leaves [total] − [pagado] on credit for [cliente], as a table's charge does
 * (registrarVenta), for the tests of the receivables report. Returns the sale's id.
 */
fun ServidorNorrorix.venderACredito(cliente: String, total: Double, pagado: Double): Int = candado.withLock {
    estadoCompras()
    registrarVenta(
        "mesa", "admin", listOf(LineaVenta(4, "Bandeja paisa", 1.0, total, 11500.0)),
        listOf(PagoVenta("efectivo", pagado)), mesaNumero = 3, clienteNombre = cliente,
    ).id
}

/**
 * Today's purchase from the seeded supplier of [cantidad] presentations of [articuloId] at [costo],
 * with [pagado] paid in cash, as POST /api/compras/ makes it (stock in). Returns the purchase's id.
 */
fun ServidorNorrorix.comprarHoy(articuloId: Int, cantidad: Double, costo: Double, pagado: Double): Int = candado.withLock {
    val estado = estadoCompras()
    val proveedor = datos.personas.first { it.esProveedor }
    val articulo = datos.articulos.first { it.id == articuloId }
    val compra = CompraStub(
        datos.siguienteId("compra"), proveedor.id, proveedor.nombre, proveedor.nit,
        listOf(ItemCompraStub(articuloId, articulo.nombre, cantidad, costo, 0.0, null)),
        listOf(PagoVenta("efectivo", pagado)).filter { it.monto > 0 }, "admin", marcaDeTiempo(), null,
    )
    estado.compras += compra
    moverExistencia(articuloId, enBase(articuloId, cantidad), "compra", "admin", compraId = compra.id)
    compra.id
}
