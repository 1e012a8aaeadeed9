/* Stand-in for the app's server: kitchen order board endpoints (shared/server-api.md §J), on ServidorNorrorix's shared comandas. */
package com.norrorix.stubs

import com.norrorix.stubs.ServidorNorrorix.Comanda
import com.norrorix.stubs.ServidorNorrorix.ErrorApi
import com.norrorix.stubs.ServidorNorrorix.ItemPedido
import com.norrorix.stubs.ServidorNorrorix.Peticion
import com.norrorix.stubs.ServidorNorrorix.Respuesta
import com.norrorix.stubs.ServidorNorrorix.Ruta
import kotlin.concurrent.withLock
import org.json.JSONArray
import org.json.JSONObject

internal fun ServidorNorrorix.rutasComandas(): List<Ruta> = listOf(
    Ruta("GET", "/api/comandas_digitales", publica = false) { p -> listarComandas(p) },
    Ruta("PATCH", "/api/comandas_digitales/detalle/{id}/estado", publica = false) { p -> moverDetalleComanda(p) },
    Ruta("POST", "/api/comandas_digitales/limpiar-entregadas", publica = false) { p -> limpiarEntregadas(p) },
)

/** The board's own state: the delivered comandas it cleared (archived, no longer shown). */
internal class EstadoComandas {
    val archivadas = mutableSetOf<Int>()
}

internal fun ServidorNorrorix.estadoComandas(): EstadoComandas = datos.area("comandas") { EstadoComandas() }

/** The comandas on the board: not archived; the delivered ones only with `entregadas=1`. */
internal fun ServidorNorrorix.listarComandas(p: Peticion): Respuesta {
    val entregadas = siNo(p.query["entregadas"], porDefecto = false)
    val archivadas = estadoComandas().archivadas
    val lista = datos.comandas
        .filter { it.id !in archivadas }
        .filter { entregadas || it.estado != "entregado" }
        .sortedBy { it.id }
    return ok("comandas" to JSONArray(lista.map { comandaJson(it) }))
}

internal fun ServidorNorrorix.comandaJson(c: Comanda): JSONObject = JSONObject()
    .put("id", c.id)
    .put("origen", c.origen)
    .put("lugar", c.lugar)
    .put("mesa_numero", c.mesaNumero ?: JSONObject.NULL)
    .put("cliente_nombre", c.clienteNombre ?: JSONObject.NULL)
    .put("estado", c.estado)
    .put("creado_en", c.creadoEn)
    .put(
        "items",
        JSONArray(
            c.items.map { i ->
                JSONObject()
                    .put("id", i.id)
                    .put("producto", i.producto)
                    .put("cantidad", i.cantidad)
                    .put("comentario", i.comentario ?: JSONObject.NULL)
                    .put("adicionales", JSONArray(i.adicionales))
                    .put("estado", i.estado)
                    .put("listo_en", i.listoEn)
                    .put("entregado_en", i.entregadoEn)
            }
        ),
    )

/**
 * PATCH …/detalle/{id}/estado: a line moves one step at a time; a state that is not the next one
 * from what the server holds (another device moved it first) is `desactualizada`.
 */
internal fun ServidorNorrorix.moverDetalleComanda(p: Peticion): Respuesta {
    val id = p.entero("id")
    val comanda = datos.comandas.firstOrNull { c -> c.items.any { it.id == id } && c.id !in estadoComandas().archivadas }
        ?: throw ErrorApi(404, "La comanda ya no está en el tablero.", "desactualizada")
    val item = comanda.items.first { it.id == id }
    val estado = p.json().optString("estado").trim()
    if (estado !in ESTADOS_COMANDA) throw ErrorApi(400, "Estado no válido: $estado")
    val siguiente = ESTADOS_COMANDA.getOrNull(ESTADOS_COMANDA.indexOf(item.estado) + 1)
    if (estado != siguiente) throw ErrorApi(409, "La comanda cambió en otro equipo.", "desactualizada")
    item.estado = estado
    when (estado) {
        "listo" -> item.listoEn = marcaDeTiempo()
        "entregado" -> item.entregadoEn = marcaDeTiempo()
    }
    emitir("comandas_changed", JSONObject().put("reason", "detalle_estado"), p.clienteId)
    return ok("detalle" to JSONObject().put("id", item.id).put("estado", item.estado).put("estado_comanda", comanda.estado))
}

/** POST …/limpiar-entregadas: archives the delivered comandas and says how many. */
internal fun ServidorNorrorix.limpiarEntregadas(p: Peticion): Respuesta {
    val archivadas = estadoComandas().archivadas
    val entregadas = datos.comandas.filter { it.estado == "entregado" && it.id !in archivadas }
    archivadas += entregadas.map { it.id }
    if (entregadas.isNotEmpty()) emitir("comandas_changed", JSONObject().put("reason", "entregadas_limpiadas"), p.clienteId)
    return ok("borradas" to entregadas.size)
}

// --- For the tests ---------------------------------------------------------------------------

/** Sends [cantidades] (article id → quantity) of table [mesaId] to the kitchen, as a table's confirmation does. */
fun ServidorNorrorix.enviarMesaACocina(mesaId: Int, vararg cantidades: Pair<Int, Double>): List<Int> = candado.withLock {
    val mesa = datos.mesas.first { it.id == mesaId }
    val lineas = cantidades.map { (articuloId, cantidad) ->
        val articulo = datos.articulos.first { it.id == articuloId }
        ItemPedido(datos.siguienteId("item_pedido"), articulo.id, articulo.nombre, articulo.precioVenta, cantidad, confirmado = true)
    }
    mesa.articulos += lineas
    registrarComanda("mesa", lineas, null, mesa = mesa).map { it.id }
}

/** The state of each line of comanda [id]. */
fun ServidorNorrorix.estadosDeComanda(id: Int): List<String> = candado.withLock { datos.comandas.first { it.id == id }.items.map { it.estado } }

/** The comandas the board cleared. */
fun ServidorNorrorix.comandasArchivadas(): Set<Int> = candado.withLock { estadoComandas().archivadas.toSet() }

/** Moves a line on the server alone, as another device would. */
fun ServidorNorrorix.avanzarRenglonEnOtroEquipo(comandaId: Int) = candado.withLock {
    val item = datos.comandas.first { it.id == comandaId }.items.first()
    item.estado = ESTADOS_COMANDA[ESTADOS_COMANDA.indexOf(item.estado) + 1]
}
