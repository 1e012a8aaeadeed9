/*
 * Stand-in for the app's server: the counter accounts of caja rápida (shared/server-api.md §G,
 * /api/caja_rapida/cuentas...), on ServidorNorrorix's state. Lines work as a table's (ServidorMesas);
 * sending to the kitchen makes comandas and a charge makes a sale and closes the account.
 */
package com.norrorix.stubs

import com.norrorix.stubs.ServidorNorrorix.ErrorApi
import com.norrorix.stubs.ServidorNorrorix.ItemPedido
import com.norrorix.stubs.ServidorNorrorix.Peticion
import com.norrorix.stubs.ServidorNorrorix.Respuesta
import com.norrorix.stubs.ServidorNorrorix.Ruta
import kotlin.concurrent.withLock
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

internal fun ServidorNorrorix.rutasCajaRapida(): List<Ruta> = listOf(
    Ruta("GET", "/api/caja_rapida/cuentas", publica = false, this::listarCuentasCaja),
    Ruta("POST", "/api/caja_rapida/cuentas", publica = false, this::crearCuentaCaja),
    Ruta("GET", "/api/caja_rapida/cuentas/{id}", publica = false) { p -> ok("cuenta" to cuentaCajaJson(cuentaCajaDe(p))) },
    Ruta("DELETE", "/api/caja_rapida/cuentas/{id}", publica = false, this::eliminarCuentaCaja),
    Ruta("PATCH", "/api/caja_rapida/cuentas/{id}/cliente", publica = false) { p ->
        val c = cuentaCajaDe(p)
        c.clienteNombre = p.json().optString("cliente_nombre").trim().ifEmpty { null }
        responderCuentaCambiada(c, "cliente_asignado", p)
    },
    Ruta("POST", "/api/caja_rapida/cuentas/{id}/articulos", publica = false) { p ->
        val c = cuentaCajaDe(p)
        val cuerpo = p.json()
        agregarLineaPedido(c.articulos, cuerpo.optInt("articulo_id"), cuerpo.optInt("cantidad", 1))
        responderCuentaCambiada(c, "articulo_agregado", p)
    },
    Ruta("PATCH", "/api/caja_rapida/cuentas/{id}/articulos/{itemId}", publica = false) { p ->
        val c = cuentaCajaDe(p)
        editarLineaPedido(c.articulos, p)
        responderCuentaCambiada(c, "articulo_editado", p)
    },
    Ruta("DELETE", "/api/caja_rapida/cuentas/{id}/articulos/{itemId}", publica = false) { p ->
        val c = cuentaCajaDe(p)
        c.articulos.remove(lineaPedidoSinConfirmar(lineaDePedido(p, c.articulos)))
        responderCuentaCambiada(c, "articulo_quitado", p)
    },
    Ruta("POST", "/api/caja_rapida/cuentas/{id}/articulos/{itemId}/precio", publica = false) { p ->
        val c = cuentaCajaDe(p)
        fijarPrecioLineaPedido(c.articulos, p)
        responderCuentaCambiada(c, "precio_especial", p)
    },
    Ruta("POST", "/api/caja_rapida/cuentas/{id}/articulos/{itemId}/dividir", publica = false) { p ->
        val c = cuentaCajaDe(p)
        dividirLineaPedido(c.articulos, p)
        responderCuentaCambiada(c, "articulo_dividido", p)
    },
    Ruta("POST", "/api/caja_rapida/cuentas/{id}/articulos/{itemId}/anular", publica = false) { p ->
        val c = cuentaCajaDe(p)
        anularLineaPedido(c.articulos, p)
        responderCuentaCambiada(c, "articulo_anulado", p)
    },
    Ruta("POST", "/api/caja_rapida/cuentas/{id}/confirmar", publica = false, this::confirmarCuentaCaja),
    Ruta("POST", "/api/caja_rapida/cuentas/{id}/precuenta", publica = false) { p ->
        if (cuentaCajaDe(p).articulos.isEmpty()) throw ErrorApi(409, "La cuenta no tiene artículos.")
        ok()
    },
    Ruta("POST", "/api/caja_rapida/cuentas/{id}/cobrar", publica = false, this::cobrarCuentaCaja),
)

/** An open counter account: a reference, maybe a customer, and its lines. */
internal class CuentaCaja(
    val id: Int,
    val referencia: String,
    var clienteNombre: String?,
    val articulos: MutableList<ItemPedido> = mutableListOf(),
) {
    val total: Double get() = articulos.sumOf { it.precioUnitario * it.cantidad }
}

internal class EstadoCajaRapida {
    val cuentas = mutableListOf<CuentaCaja>()
}

internal fun ServidorNorrorix.cajaRapida(): EstadoCajaRapida = datos.area("caja_rapida") { EstadoCajaRapida() }

/** The account of a request's {id}; a deleted or charged one answers cuenta_no_existe. */
internal fun ServidorNorrorix.cuentaCajaDe(p: Peticion): CuentaCaja {
    val id = p.parametro("id").toIntOrNull()
    return cajaRapida().cuentas.firstOrNull { it.id == id }
        ?: throw ErrorApi(404, "La cuenta no existe: ya fue cobrada o eliminada.", "cuenta_no_existe")
}

/** CUENTA of §G. */
internal fun ServidorNorrorix.cuentaCajaJson(c: CuentaCaja): JSONObject = JSONObject()
    .put("id", c.id)
    .put("referencia", c.referencia)
    .put("cliente_nombre", c.clienteNombre ?: JSONObject.NULL)
    .put("articulos", JSONArray(c.articulos.map { itemPedidoJson(it) }))
    .put("total", c.total)

internal fun ServidorNorrorix.avisarCuentaCaja(cuentaId: Int, razon: String, p: Peticion, extra: JSONObject = JSONObject()) =
    emitir("caja_rapida_changed", extra.put("reason", razon).put("cuenta_id", cuentaId), p.clienteId)

internal fun ServidorNorrorix.responderCuentaCambiada(c: CuentaCaja, razon: String, p: Peticion): Respuesta {
    avisarCuentaCaja(c.id, razon, p)
    return ok("cuenta" to cuentaCajaJson(c))
}

internal fun ServidorNorrorix.listarCuentasCaja(p: Peticion): Respuesta = ok(
    "cuentas" to JSONArray(
        cajaRapida().cuentas.map { c ->
            JSONObject()
                .put("id", c.id)
                .put("referencia", c.referencia)
                .put("cliente_nombre", c.clienteNombre ?: JSONObject.NULL)
                .put("articulos_total", c.articulos.sumOf { it.cantidad }.toInt())
                .put("total", c.total)
                .put("tiene_confirmados", c.articulos.any { it.confirmado })
        }
    )
)

internal fun ServidorNorrorix.crearCuentaCaja(p: Peticion): Respuesta {
    val cuerpo = p.json()
    val referencia = cuerpo.optString("referencia").trim()
    if (referencia.isEmpty()) throw ErrorApi(400, "Escriba un nombre o referencia para la cuenta.")
    val cuenta = CuentaCaja(datos.siguienteId("cuenta_caja"), referencia, cuerpo.optString("cliente_nombre").trim().ifEmpty { null })
    cajaRapida().cuentas += cuenta
    avisarCuentaCaja(cuenta.id, "cuenta_creada", p)
    return ok("cuenta" to cuentaCajaJson(cuenta))
}

/** An account whose lines went to the kitchen is charged, not deleted. */
internal fun ServidorNorrorix.eliminarCuentaCaja(p: Peticion): Respuesta {
    val cuenta = cuentaCajaDe(p)
    if (cuenta.articulos.any { it.confirmado }) throw ErrorApi(409, "La cuenta tiene artículos confirmados: no se puede eliminar.")
    cajaRapida().cuentas.remove(cuenta)
    avisarCuentaCaja(cuenta.id, "cuenta_eliminada", p)
    return ok()
}

internal fun ServidorNorrorix.confirmarCuentaCaja(p: Peticion): Respuesta {
    val c = cuentaCajaDe(p)
    val nuevas = c.articulos.filter { !it.confirmado }
    if (nuevas.isEmpty()) throw ErrorApi(409, "No hay artículos nuevos para enviar a cocina.")
    nuevas.forEach { it.confirmado = true }
    registrarComanda("caja_rapida", nuevas, p.clienteId, cuentaId = c.id, clienteNombre = c.clienteNombre ?: c.referencia)
    return responderCuentaCambiada(c, "cuenta_confirmada", p)
}

/** §G 43: stale when the client saw another subtotal; the charged account disappears. */
internal fun ServidorNorrorix.cobrarCuentaCaja(p: Peticion): Respuesta {
    val c = cuentaCajaDe(p)
    val cuerpo = p.json()
    if (c.articulos.isEmpty()) throw ErrorApi(409, "La cuenta no tiene artículos para cobrar.")
    if (abs(cuerpo.optDouble("subtotal_esperado", c.total) - c.total) > 0.005) {
        throw ErrorApi(409, "La cuenta cambió mientras se cobraba. Revise el pedido y cobre de nuevo.", "cuenta_desactualizada",
            JSONObject().put("cuenta", cuentaCajaJson(c)))
    }
    val venta = cobrarLineasPedido(p, cuerpo, "caja_rapida", c.articulos.toList(), c.clienteNombre)
    cajaRapida().cuentas.remove(c)
    avisarCuentaCaja(c.id, "cuenta_cobrada", p, JSONObject().put("venta_id", venta.id))
    return ok("venta_id" to venta.id, "total" to venta.total)
}

// --- Lectura para las pruebas --------------------------------------------------------------

/** The open counter accounts as the stand-in holds them. */
internal fun ServidorNorrorix.cuentasGuardadas(): List<CuentaCaja> = candado.withLock { cajaRapida().cuentas.toList() }
