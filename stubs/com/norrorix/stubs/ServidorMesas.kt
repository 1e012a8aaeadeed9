/*
 * Stand-in for the app's server: a table's order (shared/server-api.md §F, GET /api/lobby/mesas/{id}
 * and everything under it) and the prepaid balance (§L, GET /api/pago_anticipado/saldo), on
 * ServidorNorrorix's state. Sending to the kitchen makes comandas (registrarComanda); a charge makes
 * a sale (registrarVenta) and frees the table.
 */
package com.norrorix.stubs

import com.norrorix.stubs.ServidorNorrorix.ErrorApi
import com.norrorix.stubs.ServidorNorrorix.ItemPedido
import com.norrorix.stubs.ServidorNorrorix.LineaVenta
import com.norrorix.stubs.ServidorNorrorix.Mesa
import com.norrorix.stubs.ServidorNorrorix.PagoVenta
import com.norrorix.stubs.ServidorNorrorix.Peticion
import com.norrorix.stubs.ServidorNorrorix.Respuesta
import com.norrorix.stubs.ServidorNorrorix.Ruta
import com.norrorix.stubs.ServidorNorrorix.Venta
import kotlin.concurrent.withLock
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

internal fun ServidorNorrorix.rutasMesas(): List<Ruta> = listOf(
    Ruta("GET", "/api/lobby/mesas/{id}", publica = false) { p -> ok("mesa" to mesaDetalleJson(mesaDePeticion(p))) },
    Ruta("POST", "/api/lobby/mesas/{id}/cliente", publica = false, this::asignarClienteMesa),
    Ruta("POST", "/api/lobby/mesas/{id}/articulos", publica = false, this::agregarArticuloMesa),
    Ruta("PATCH", "/api/lobby/mesas/{id}/articulos/{itemId}", publica = false, this::editarArticuloMesa),
    Ruta("DELETE", "/api/lobby/mesas/{id}/articulos/{itemId}", publica = false, this::quitarArticuloMesa),
    Ruta("POST", "/api/lobby/mesas/{id}/articulos/{itemId}/precio", publica = false, this::precioArticuloMesa),
    Ruta("POST", "/api/lobby/mesas/{id}/articulos/{itemId}/dividir", publica = false, this::dividirArticuloMesa),
    Ruta("POST", "/api/lobby/mesas/{id}/articulos/{itemId}/anular", publica = false, this::anularArticuloMesa),
    Ruta("POST", "/api/lobby/mesas/{id}/confirmar", publica = false, this::confirmarMesaACocina),
    Ruta("POST", "/api/lobby/mesas/{id}/cobrar", publica = false, this::cobrarMesaEntera),
    Ruta("POST", "/api/lobby/mesas/{id}/precuenta", publica = false, this::precuentaMesa),
    Ruta("POST", "/api/lobby/mesas/{id}/entregado", publica = false, this::entregadoMesa),
    Ruta("GET", "/api/pago_anticipado/saldo", publica = false) { p -> ok("saldo" to saldoAFavor(p.query["cliente"])) },
)

/** Prepaid balances (pago anticipado) by customer name; one seeded customer has one. */
internal class EstadoPagoAnticipado {
    val saldos = mutableMapOf(ServidorNorrorix.normalizar("María Fernanda López") to 10000.0)
}

internal fun ServidorNorrorix.pagoAnticipado(): EstadoPagoAnticipado = datos.area("pago_anticipado") { EstadoPagoAnticipado() }

internal fun ServidorNorrorix.saldoAFavor(cliente: String?): Double =
    pagoAnticipado().saldos[normalizar(cliente.orEmpty().trim())] ?: 0.0

/** The table of a request's {id}: 404 when it doesn't exist. */
internal fun ServidorNorrorix.mesaDePeticion(p: Peticion): Mesa {
    val id = p.entero("id")
    return datos.mesas.firstOrNull { it.id == id } ?: throw ErrorApi(404, "La mesa no existe.")
}

/** The line {itemId} of an order's lines: 404 when it isn't there. */
internal fun ServidorNorrorix.lineaDePedido(p: Peticion, articulos: List<ItemPedido>): ItemPedido {
    val itemId = p.entero("itemId")
    return articulos.firstOrNull { it.id == itemId } ?: throw ErrorApi(404, "El artículo ya no está en el pedido.")
}

/** MESA of §F: the table with its lines and total. */
internal fun ServidorNorrorix.mesaDetalleJson(m: Mesa): JSONObject = JSONObject()
    .put("id", m.id)
    .put("piso_id", m.pisoId)
    .put("numero", m.numero)
    .put("capacidad", m.capacidad)
    .put("cliente_nombre", m.clienteNombre ?: JSONObject.NULL)
    .put("articulos", JSONArray(m.articulos.map { itemPedidoJson(it) }))
    .put("total", m.total)

/** ITEM of §F, shared with the counter accounts. */
internal fun ServidorNorrorix.itemPedidoJson(i: ItemPedido): JSONObject = JSONObject()
    .put("id", i.id)
    .put("articulo_id", i.articuloId)
    .put("nombre", i.nombre)
    .put("precio_unitario", i.precioUnitario)
    .put("cantidad", i.cantidad)
    .put("confirmado", i.confirmado)
    .put("comentario", i.comentario ?: JSONObject.NULL)
    .put("precio_especial", i.precioEspecial)

/** mesa_changed with the table's new state, so the lobby paints it without asking. */
internal fun ServidorNorrorix.avisarMesaCambiada(m: Mesa, razon: String, p: Peticion, extra: JSONObject = JSONObject()) {
    val estado = JSONObject().put("articulos_total", m.articulosTotal).put("total", m.total)
        .put("cliente_nombre", m.clienteNombre ?: JSONObject.NULL)
    emitir("mesa_changed", extra.put("reason", razon).put("mesa_id", m.id).put("estado", estado), p.clienteId)
}

/** Answers `{mesa}` after a change and tells the other clients. */
internal fun ServidorNorrorix.responderMesaCambiada(m: Mesa, razon: String, p: Peticion): Respuesta {
    avisarMesaCambiada(m, razon, p)
    return ok("mesa" to mesaDetalleJson(m))
}

internal fun ServidorNorrorix.asignarClienteMesa(p: Peticion): Respuesta {
    val m = mesaDePeticion(p)
    m.clienteNombre = p.json().optString("cliente_nombre").trim().ifEmpty { null }
    return responderMesaCambiada(m, "cliente_asignado", p)
}

/**
 * Adds [cantidad] of an article to an order's lines: an unconfirmed line of the same article with
 * no comment and its normal price takes the units, else a new line. Name and price come from the
 * catalogue.
 */
internal fun ServidorNorrorix.agregarLineaPedido(articulos: MutableList<ItemPedido>, articuloId: Int, cantidad: Int) {
    val articulo = datos.articulos.firstOrNull { it.id == articuloId && it.vendible }
        ?: throw ErrorApi(404, "El artículo no existe o no está a la venta.")
    if (cantidad <= 0) throw ErrorApi(400, "La cantidad debe ser mayor que cero.")
    val igual = articulos.firstOrNull { it.articuloId == articuloId && !it.confirmado && it.comentario == null && !it.precioEspecial }
    if (igual != null) {
        igual.cantidad += cantidad
    } else {
        articulos += ItemPedido(datos.siguienteId("item_pedido"), articulo.id, articulo.nombre, articulo.precioVenta, cantidad.toDouble())
    }
}

internal fun ServidorNorrorix.agregarArticuloMesa(p: Peticion): Respuesta {
    val m = mesaDePeticion(p)
    val cuerpo = p.json()
    agregarLineaPedido(m.articulos, cuerpo.optInt("articulo_id"), cuerpo.optInt("cantidad", 1))
    return responderMesaCambiada(m, "articulo_agregado", p)
}

/** A line already sent to the kitchen is only voided (anular), never edited or deleted. */
internal fun lineaPedidoSinConfirmar(linea: ItemPedido): ItemPedido {
    if (linea.confirmado) throw ErrorApi(409, "El artículo ya fue enviado a cocina: solo se puede anular.")
    return linea
}

/** PATCH of a line: `{cantidad}` (0 or less removes it), `{comentario}`, or `{}` to clear the comment. */
internal fun ServidorNorrorix.editarLineaPedido(articulos: MutableList<ItemPedido>, p: Peticion) {
    val linea = lineaPedidoSinConfirmar(lineaDePedido(p, articulos))
    val cuerpo = p.json()
    when {
        cuerpo.has("cantidad") -> {
            val cantidad = cuerpo.optInt("cantidad")
            if (cantidad <= 0) articulos.remove(linea) else linea.cantidad = cantidad.toDouble()
        }
        else -> linea.comentario = cuerpo.optString("comentario").trim().ifEmpty { null }
    }
}

internal fun ServidorNorrorix.editarArticuloMesa(p: Peticion): Respuesta {
    val m = mesaDePeticion(p)
    editarLineaPedido(m.articulos, p)
    return responderMesaCambiada(m, "articulo_editado", p)
}

internal fun ServidorNorrorix.quitarArticuloMesa(p: Peticion): Respuesta {
    val m = mesaDePeticion(p)
    m.articulos.remove(lineaPedidoSinConfirmar(lineaDePedido(p, m.articulos)))
    return responderMesaCambiada(m, "articulo_quitado", p)
}

/** Special price: the line is charged at `precio` (needs pedido_precio_especial). */
internal fun ServidorNorrorix.fijarPrecioLineaPedido(articulos: List<ItemPedido>, p: Peticion) {
    if ("pedido_precio_especial" !in eventosDe(p.sesion!!)) throw ErrorApi(403, "No tiene permiso para fijar precios especiales.")
    val linea = lineaPedidoSinConfirmar(lineaDePedido(p, articulos))
    val precio = p.json().optDouble("precio", -1.0)
    if (precio.isNaN() || precio < 0) throw ErrorApi(400, "El precio no es válido.")
    linea.precioUnitario = precio
    linea.precioEspecial = true
}

internal fun ServidorNorrorix.precioArticuloMesa(p: Peticion): Respuesta {
    val m = mesaDePeticion(p)
    fijarPrecioLineaPedido(m.articulos, p)
    return responderMesaCambiada(m, "precio_especial", p)
}

/** One unit of the line goes to a line of its own with the comment (a single unit just takes it). */
internal fun ServidorNorrorix.dividirLineaPedido(articulos: MutableList<ItemPedido>, p: Peticion) {
    val linea = lineaPedidoSinConfirmar(lineaDePedido(p, articulos))
    val comentario = p.json().optString("comentario").trim().ifEmpty { null }
    if (linea.cantidad <= 1.0) {
        linea.comentario = comentario
        return
    }
    linea.cantidad -= 1.0
    articulos.add(
        articulos.indexOf(linea) + 1,
        ItemPedido(datos.siguienteId("item_pedido"), linea.articuloId, linea.nombre, linea.precioUnitario, 1.0,
            comentario = comentario, precioEspecial = linea.precioEspecial),
    )
}

internal fun ServidorNorrorix.dividirArticuloMesa(p: Peticion): Respuesta {
    val m = mesaDePeticion(p)
    dividirLineaPedido(m.articulos, p)
    return responderMesaCambiada(m, "articulo_dividido", p)
}

/** Voids a line already sent to the kitchen (needs pedido_anular_confirmado). */
internal fun ServidorNorrorix.anularLineaPedido(articulos: MutableList<ItemPedido>, p: Peticion) {
    if ("pedido_anular_confirmado" !in eventosDe(p.sesion!!)) throw ErrorApi(403, "No tiene permiso para anular artículos confirmados.")
    articulos.remove(lineaDePedido(p, articulos))
}

internal fun ServidorNorrorix.anularArticuloMesa(p: Peticion): Respuesta {
    val m = mesaDePeticion(p)
    anularLineaPedido(m.articulos, p)
    return responderMesaCambiada(m, "articulo_anulado", p)
}

/** Sends the unconfirmed lines to the kitchen: they become confirmed and make comandas. */
internal fun ServidorNorrorix.confirmarMesaACocina(p: Peticion): Respuesta {
    val m = mesaDePeticion(p)
    val nuevas = m.articulos.filter { !it.confirmado }
    if (nuevas.isEmpty()) throw ErrorApi(409, "No hay artículos nuevos para enviar a cocina.")
    nuevas.forEach { it.confirmado = true }
    registrarComanda("mesa", nuevas, p.clienteId, mesa = m)
    return responderMesaCambiada(m, "mesa_confirmada", p)
}

internal fun ServidorNorrorix.precuentaMesa(p: Peticion): Respuesta {
    val m = mesaDePeticion(p)
    if (m.articulos.isEmpty()) throw ErrorApi(409, "La mesa no tiene artículos.")
    return ok()
}

/** Marks the table's comandas delivered: `{entregadas}` is how many were still pending. */
internal fun ServidorNorrorix.entregadoMesa(p: Peticion): Respuesta {
    val m = mesaDePeticion(p)
    val pendientes = datos.comandas.filter { it.mesaId == m.id && it.estado != "entregado" }
    val ahora = marcaDeTiempo()
    for (comanda in pendientes) {
        comanda.items.filter { it.estado != "entregado" }.forEach { it.estado = "entregado"; it.entregadoEn = ahora }
    }
    if (pendientes.isNotEmpty()) emitir("comandas_changed", JSONObject().put("reason", "comanda_entregada"), p.clienteId)
    return ok("entregadas" to pendientes.size)
}

/**
 * The charge of an order (a table's or a counter account's), body of §F 27: applies the discount,
 * the customer's prepaid balance and the payments; what stays unpaid is only allowed for a named
 * customer with the cuentas_por_cobrar module, and stays as the sale's balance. The tip is taken
 * out of the payments (first from its method), as the sales record it apart.
 */
internal fun ServidorNorrorix.cobrarLineasPedido(
    p: Peticion,
    cuerpo: JSONObject,
    origen: String,
    articulos: List<ItemPedido>,
    clienteNombre: String?,
    mesaNumero: Int? = null,
): Venta {
    val subtotal = articulos.sumOf { it.precioUnitario * it.cantidad }
    val descuento = cuerpo.optDouble("descuento", 0.0).coerceIn(0.0, subtotal)
    val propina = cuerpo.optDouble("propina", 0.0).coerceAtLeast(0.0)
    val pagosJson = cuerpo.optJSONArray("pagos") ?: JSONArray()
    val pagos = (0 until pagosJson.length()).map { pagosJson.getJSONObject(it) }
        .map { PagoVenta(it.optString("metodo"), it.optDouble("monto", 0.0)) }
        .filter { it.monto > 0.0 }
    pagos.firstOrNull { pago -> datos.metodosPago.none { it.slug == pago.metodo && it.activo } }?.let {
        throw ErrorApi(400, "El método de pago ${it.metodo} no existe.")
    }
    val cliente = clienteNombre?.trim()?.takeIf { it.isNotEmpty() } ?: "Consumidor final"
    val esConsumidorFinal = cliente.equals("Consumidor final", ignoreCase = true)

    val aCobrar = subtotal - descuento + propina
    val saldos = pagoAnticipado().saldos
    val saldo = if (esConsumidorFinal) 0.0 else saldos[normalizar(cliente)] ?: 0.0
    val anticipo = min(saldo, max(0.0, aCobrar - pagos.sumOf { it.monto }))
    val falta = aCobrar - pagos.sumOf { it.monto } - anticipo
    if (falta > 0.005) {
        if (esConsumidorFinal) throw ErrorApi(409, "Consumidor final no puede quedar con saldo pendiente.")
        if ("cuentas_por_cobrar" !in datos.negocio.modulos) throw ErrorApi(409, "Los pagos no cubren el total a cobrar.")
    }

    // The tip leaves the payments: first from its own method, then from the others in order.
    var propinaRestante = propina
    val metodoPropina = cuerpo.optString("propina_metodo").ifEmpty { null }
    val netos = pagos.map { it.metodo to it.monto }.toMutableList()
    for (i in netos.indices.sortedBy { if (netos[it].first == metodoPropina) 0 else 1 }) {
        val quita = min(propinaRestante, netos[i].second)
        netos[i] = netos[i].first to netos[i].second - quita
        propinaRestante -= quita
    }
    val pagosVenta = netos.filter { it.second > 0.0 }.map { PagoVenta(it.first, it.second) }.toMutableList()
    if (anticipo > 0.0) {
        pagosVenta += PagoVenta("pago_anticipado", anticipo)
        saldos[normalizar(cliente)] = saldo - anticipo
    }

    val lineas = articulos.map { linea ->
        val costo = datos.articulos.firstOrNull { it.id == linea.articuloId }?.costo ?: 0.0
        LineaVenta(linea.articuloId, linea.nombre, linea.cantidad, linea.precioUnitario, costo)
    }
    return registrarVenta(
        origen, usuarioDe(p.sesion!!).username, lineas, pagosVenta, propina, mesaNumero = mesaNumero,
        clienteNombre = cliente, tipoFactura = cuerpo.optString("tipo_factura").ifEmpty { "pos" }, descuento = descuento,
    )
}

/** §F 27: stale when the client saw another subtotal; an empty table was already charged. */
internal fun ServidorNorrorix.cobrarMesaEntera(p: Peticion): Respuesta {
    val m = mesaDePeticion(p)
    val cuerpo = p.json()
    if (m.articulos.isEmpty()) throw ErrorApi(409, "La mesa no tiene artículos para cobrar.", "mesa_sin_articulos")
    if (abs(cuerpo.optDouble("subtotal_esperado", m.total) - m.total) > 0.005) {
        throw ErrorApi(409, "La mesa cambió mientras se cobraba. Revise el pedido y cobre de nuevo.", "mesa_desactualizada",
            JSONObject().put("mesa", mesaDetalleJson(m)))
    }
    val venta = cobrarLineasPedido(p, cuerpo, "mesa", m.articulos.toList(), m.clienteNombre, mesaNumero = m.numero)
    m.clienteNombre = null
    m.articulos.clear()
    avisarMesaCambiada(m, "mesa_cobrada", p, JSONObject().put("venta_id", venta.id))
    return ok("venta_id" to venta.id, "total" to venta.total)
}

// --- Lectura para las pruebas --------------------------------------------------------------

/** A table as the stand-in holds it. */
internal fun ServidorNorrorix.mesaConPedido(id: Int): Mesa = candado.withLock { datos.mesas.first { it.id == id } }
