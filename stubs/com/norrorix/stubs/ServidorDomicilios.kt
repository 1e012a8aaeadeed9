/* Stand-in for the app's server: deliveries (domicilios) and couriers on the street (entregas), shared/server-api.md §H and §I, on ServidorNorrorix's state; a charged delivery is kept on its sale (vendidas). */
package com.norrorix.stubs

import com.norrorix.stubs.ServidorNorrorix.ErrorApi
import com.norrorix.stubs.ServidorNorrorix.ItemPedido
import com.norrorix.stubs.ServidorNorrorix.LineaVenta
import com.norrorix.stubs.ServidorNorrorix.PagoVenta
import com.norrorix.stubs.ServidorNorrorix.Peticion
import com.norrorix.stubs.ServidorNorrorix.Respuesta
import com.norrorix.stubs.ServidorNorrorix.Ruta
import java.time.LocalDate
import java.time.OffsetDateTime
import java.util.Base64
import kotlin.concurrent.withLock
import org.json.JSONArray
import org.json.JSONObject

/** An open delivery: the order, its customer and its fee, until it is charged or deleted. */
internal class Domicilio(
    val id: Int,
    val numero: Int,
    var clienteNombre: String?,
    var telefono: String?,
    var direccion: String?,
    var domiciliario: String?,
    var tarifa: Double,
    val abiertoEn: String,
    var articulos: MutableList<ItemPedido> = mutableListOf(),
    val pagoMetodo: String = "",
    val pagoEfectivoRecibido: Double = 0.0,
) {
    val subtotal: Double get() = articulos.sumOf { it.precioUnitario * it.cantidad }
    val total: Double get() = subtotal + tarifa
}

/** A courier of the business, who takes the offers of the deliveries. */
internal class Domiciliario(val nombre: String, val placa: String, var enServicio: Boolean = true)

/** The search for a courier of one delivery: its offer rounds, and who took it. */
internal class EntregaEnCurso(
    val id: Int,
    val domicilioId: Int,
    val numero: Int,
    val clienteNombre: String?,
    val llamadaEn: String,
    var estado: String = "buscando",
    var domiciliario: Domiciliario? = null,
    var ronda: Int = 1,
    var ofertaEstado: String = "en_curso",
    var ofrecidaA: String? = null,
    var venceEn: String? = null,
    var asignadaEn: String? = null,
    var bloqueadaHasta: String? = null,
    var motivoCancelacion: String? = null,
    var notaCancelacion: String? = null,
)

/** A delivery the courier closed on his own (GET /api/entregas/cierres). */
internal class CierreEntrega(
    val id: Int,
    val numero: Int,
    val clienteNombre: String,
    val telefono: String,
    val domiciliario: Domiciliario,
    val totalPedido: Double,
    val pagoMetodo: String,
    val tieneFoto: Boolean,
    val evidenciaNota: String?,
    val llamadaEn: String,
    val enCaminoEn: String,
    val cerradaEn: String,
)

/** A charged delivery, kept on its sale: its courier, the times of its steps and its evidence, if any. */
internal class EntregaVendida(
    val domiciliarioNombre: String?,
    val domiciliarioPlaca: String?,
    val llamadaEn: String?,
    val asignadaEn: String?,
    val cerradaEn: String,
    val evidenciaNota: String? = null,
    val tieneFoto: Boolean = false,
)

internal class EstadoDomicilios {
    val domicilios = mutableListOf<Domicilio>()
    val domiciliarios = mutableListOf(Domiciliario("Jhon Ríos", "ABC12D"), Domiciliario("Camila Torres", "XYZ34E"))

    /** Live searches and deliveries on the street; a cancelled one leaves for [canceladas]. */
    val entregas = mutableListOf<EntregaEnCurso>()
    val canceladas = mutableListOf<EntregaEnCurso>()
    val cierres = mutableListOf<CierreEntrega>()
    val vendidas = mutableMapOf<Int, EntregaVendida>()
    var siguienteNumero = 1
}

internal val ServidorNorrorix.estadoDomicilios: EstadoDomicilios
    get() = datos.area("domicilios") {
        EstadoDomicilios().also { estado ->
            // Yesterday a courier closed one delivery himself, with a photo as evidence.
            val ayer = LocalDate.now(ServidorNorrorix.ZONA).minusDays(1)
            estado.cierres += CierreEntrega(
                1, 41, "Carlos Ramírez", "3109876543", estado.domiciliarios[0], 52000.0, "efectivo", true,
                "Recibió el portero", "${ayer}T19:40:00-05:00", "${ayer}T19:52:00-05:00", "${ayer}T20:15:00-05:00",
            )
            // Yesterday's delivery sale went with a courier, who left a note and a photo.
            estado.vendidas[datos.ventas.first { it.origen == "domicilio" }.id] = EntregaVendida(
                estado.domiciliarios[1].nombre, estado.domiciliarios[1].placa, "${ayer}T18:30:00-05:00",
                "${ayer}T18:31:00-05:00", "${ayer}T19:05:00-05:00", "Entregado en la portería", true,
            )
        }
    }

/** Deliveries of the stand-in, for the tests. */
internal fun ServidorNorrorix.domicilios(): List<Domicilio> = candado.withLock { estadoDomicilios.domicilios.toList() }

/** Live courier searches and deliveries, for the tests. */
internal fun ServidorNorrorix.entregas(): List<EntregaEnCurso> = candado.withLock { estadoDomicilios.entregas.toList() }

/** Courier deliveries cancelled by the business, with their reason, for the tests. */
internal fun ServidorNorrorix.entregasCanceladas(): List<EntregaEnCurso> = candado.withLock { estadoDomicilios.canceladas.toList() }

internal fun ServidorNorrorix.rutasDomicilios(): List<Ruta> = listOf(
    Ruta("GET", "/api/domicilios", publica = false) { listarDomicilios() },
    Ruta("POST", "/api/domicilios", publica = false) { p -> crearDomicilio(p) },
    Ruta("POST", "/api/domicilios/comandas", publica = false) { p -> enviarDomicilioACocina(p) },
    Ruta("GET", "/api/domicilios/{id}", publica = false) { p -> ok("domicilio" to domicilioJson(domicilio(p))) },
    Ruta("PUT", "/api/domicilios/{id}", publica = false) { p -> reemplazarDomicilio(p) },
    Ruta("DELETE", "/api/domicilios/{id}", publica = false) { p -> eliminarDomicilio(p) },
    Ruta("POST", "/api/domicilios/{id}/articulos/{itemId}/anular", publica = false) { p -> anularArticuloDomicilio(p) },
    Ruta("POST", "/api/domicilios/{id}/cobrar", publica = false) { p -> cobrarDomicilio(p) },
    Ruta("POST", "/api/domicilios/{id}/domiciliario", publica = false) { p -> llamarDomiciliario(p) },
    Ruta("DELETE", "/api/domicilios/{id}/domiciliario", publica = false) { p -> cancelarDomiciliario(p) },
    Ruta("GET", "/api/entregas", publica = false) {
        ok("entregas" to JSONArray(estadoDomicilios.entregas.sortedBy { it.numero }.map { entregaJson(it) }))
    },
    Ruta("GET", "/api/entregas/cierres", publica = false) { p -> listarCierres(p) },
    Ruta("GET", "/api/entregas/{id}/evidencia", publica = false) { p -> evidenciaCierre(p) },
)

// --- Domicilios --------------------------------------------------------------------------

private fun ServidorNorrorix.domicilio(p: Peticion): Domicilio {
    val id = p.entero("id")
    return estadoDomicilios.domicilios.firstOrNull { it.id == id }
        ?: throw ErrorApi(404, "El domicilio ya no existe.", "domicilio_no_existe")
}

private fun ServidorNorrorix.entregaViva(domicilioId: Int): EntregaEnCurso? =
    estadoDomicilios.entregas.firstOrNull { it.domicilioId == domicilioId }

private fun ServidorNorrorix.listarDomicilios(): Respuesta = ok(
    "domicilios" to JSONArray(
        estadoDomicilios.domicilios.sortedBy { it.numero }.map { d ->
            JSONObject()
                .put("id", d.id)
                .put("numero", d.numero)
                .put("cliente_nombre", d.clienteNombre ?: JSONObject.NULL)
                .put("telefono", d.telefono ?: JSONObject.NULL)
                .put("direccion", d.direccion ?: JSONObject.NULL)
                .put("domiciliario", d.domiciliario ?: JSONObject.NULL)
                .put("tarifa", d.tarifa)
                .put("abierto_en", d.abiertoEn)
                .put("articulos_total", d.articulos.sumOf { it.cantidad }.toInt())
                .put("tiene_confirmados", d.articulos.any { it.confirmado })
                .put("tiene_sin_confirmar", d.articulos.any { !it.confirmado })
                .put("subtotal", d.subtotal)
                .put("total", d.total)
        }
    )
)

internal fun domicilioJson(d: Domicilio): JSONObject = JSONObject()
    .put("id", d.id)
    .put("numero", d.numero)
    .put("cliente_nombre", d.clienteNombre ?: JSONObject.NULL)
    .put("telefono", d.telefono ?: JSONObject.NULL)
    .put("direccion", d.direccion ?: JSONObject.NULL)
    .put("domiciliario", d.domiciliario ?: JSONObject.NULL)
    .put("tarifa", d.tarifa)
    .put("abierto_en", d.abiertoEn)
    .put("articulos", JSONArray(d.articulos.map { itemDomicilioJson(it) }))
    .put("subtotal", d.subtotal)
    .put("total", d.total)
    .put("pago_metodo", d.pagoMetodo)
    .put("pago_efectivo_recibido", d.pagoEfectivoRecibido)

private fun itemDomicilioJson(i: ItemPedido): JSONObject = JSONObject()
    .put("id", i.id)
    .put("articulo_id", i.articuloId.toString())
    .put("nombre", i.nombre)
    .put("precio_unitario", i.precioUnitario)
    .put("cantidad", i.cantidad.toInt())
    .put("confirmado", i.confirmado)
    .put("comentario", i.comentario ?: JSONObject.NULL)
    .put("precio_especial", i.precioEspecial)

/** BODY's fields onto [d]: the article list is a full replace, each line gets a new id. */
private fun ServidorNorrorix.aplicarCuerpo(d: Domicilio, cuerpo: JSONObject) {
    d.clienteNombre = cuerpo.optString("cliente_nombre").trim().ifEmpty { null }
    d.telefono = cuerpo.optString("telefono").trim().ifEmpty { null }
    d.direccion = cuerpo.optString("direccion").trim().ifEmpty { null }
    d.domiciliario = cuerpo.optString("domiciliario").trim().ifEmpty { null }
    d.tarifa = cuerpo.optDouble("tarifa", 0.0).takeIf { !it.isNaN() && it >= 0 } ?: 0.0
    val lista = cuerpo.optJSONArray("articulos") ?: JSONArray()
    d.articulos = (0 until lista.length()).map { i ->
        val a = lista.getJSONObject(i)
        val cantidad = a.optInt("cantidad", 1)
        if (cantidad <= 0) throw ErrorApi(400, "La cantidad de ${a.optString("nombre")} debe ser mayor que cero.")
        ItemPedido(
            datos.siguienteId("item"), a.optString("articulo_id").toIntOrNull() ?: 0, a.optString("nombre"),
            a.optDouble("precio_unitario", 0.0), cantidad.toDouble(), a.optBoolean("confirmado", false),
            a.optString("comentario").trim().ifEmpty { null }.takeIf { !a.isNull("comentario") },
            a.optBoolean("precio_especial", false),
        )
    }.toMutableList()
}

private fun ServidorNorrorix.crearDomicilio(p: Peticion): Respuesta {
    val estado = estadoDomicilios
    val d = Domicilio(datos.siguienteId("domicilio"), estado.siguienteNumero++, null, null, null, null, 0.0, marcaDeTiempo())
    aplicarCuerpo(d, p.json())
    estado.domicilios += d
    emitir("domicilios_changed", JSONObject().put("reason", "domicilio_creado").put("domicilio_id", d.id), p.clienteId)
    return ok("domicilio" to domicilioJson(d))
}

private fun ServidorNorrorix.reemplazarDomicilio(p: Peticion): Respuesta {
    val d = domicilio(p)
    aplicarCuerpo(d, p.json())
    emitir("domicilios_changed", JSONObject().put("reason", "domicilio_actualizado").put("domicilio_id", d.id), p.clienteId)
    return ok("domicilio" to domicilioJson(d))
}

private fun ServidorNorrorix.eliminarDomicilio(p: Peticion): Respuesta {
    val d = domicilio(p)
    if (entregaViva(d.id)?.estado in setOf("buscando", "asignada", "en_camino")) {
        throw ErrorApi(409, "El domicilio tiene un domiciliario: cancélelo primero.", "tiene_domiciliario")
    }
    estadoDomicilios.domicilios.remove(d)
    estadoDomicilios.entregas.removeAll { it.domicilioId == d.id }
    emitir("domicilios_changed", JSONObject().put("reason", "domicilio_eliminado").put("domicilio_id", d.id), p.clienteId)
    return ok()
}

private fun ServidorNorrorix.anularArticuloDomicilio(p: Peticion): Respuesta {
    val d = domicilio(p)
    val itemId = p.entero("itemId")
    val item = d.articulos.firstOrNull { it.id == itemId } ?: throw ErrorApi(404, "El artículo ya no está en el domicilio.")
    val cantidad = p.json().optInt("cantidad", item.cantidad.toInt()).toDouble()
    if (cantidad >= item.cantidad) d.articulos.remove(item) else item.cantidad -= cantidad
    emitir("domicilios_changed", JSONObject().put("reason", "articulo_anulado").put("domicilio_id", d.id), p.clienteId)
    return ok("domicilio" to domicilioJson(d))
}

/** POST /api/domicilios/comandas: the lines go to the kitchen board; a saved delivery is marked taken. */
private fun ServidorNorrorix.enviarDomicilioACocina(p: Peticion): Respuesta {
    val cuerpo = p.json()
    val lista = cuerpo.optJSONArray("articulos") ?: JSONArray()
    if (lista.length() == 0) throw ErrorApi(400, "No hay artículos para enviar a cocina.")
    val lineas = (0 until lista.length()).map { i ->
        val a = lista.getJSONObject(i)
        val articuloId = a.optString("articulo_id").toIntOrNull() ?: 0
        ItemPedido(0, articuloId, a.optString("nombre"), 0.0, a.optInt("cantidad", 1).toDouble(), true, a.optString("comentario").ifBlank { null })
    }
    val domicilio = if (cuerpo.has("domicilio_id")) estadoDomicilios.domicilios.firstOrNull { it.id == cuerpo.optInt("domicilio_id") } else null
    val comandas = registrarComanda(
        "domicilio", lineas, p.clienteId, domicilioId = domicilio?.id,
        clienteNombre = cuerpo.optString("cliente_nombre").ifBlank { null },
    )
    if (domicilio != null) {
        emitir("domicilios_changed", JSONObject().put("reason", "domicilio_a_cocina").put("domicilio_id", domicilio.id), p.clienteId)
    }
    return ok("comandas" to comandas.size)
}

/**
 * POST /api/domicilios/{id}/cobrar: a sale of the articles plus the fee charged; a subtotal that
 * no longer matches answers `domicilio_desactualizado` with the current delivery.
 */
private fun ServidorNorrorix.cobrarDomicilio(p: Peticion): Respuesta {
    val d = domicilio(p)
    val cuerpo = p.json()
    if (d.articulos.isEmpty()) throw ErrorApi(409, "El domicilio no tiene artículos para cobrar.")
    if (Math.abs(cuerpo.optDouble("subtotal_esperado", d.subtotal) - d.subtotal) > 0.005) {
        throw ErrorApi(
            409, "El domicilio cambió mientras se cobraba. Revise los artículos y cobre de nuevo.",
            "domicilio_desactualizado", JSONObject().put("domicilio", domicilioJson(d)),
        )
    }
    val pagosJson = cuerpo.optJSONArray("pagos") ?: JSONArray()
    val pagos = (0 until pagosJson.length()).map { pagosJson.getJSONObject(it) }
        .filter { it.optDouble("monto", 0.0) > 0 }
        .map { PagoVenta(it.optString("metodo", "efectivo"), it.optDouble("monto")) }
    val tarifaCobrada = cuerpo.optDouble("domicilio", 0.0).coerceIn(0.0, d.tarifa)
    val lineas = d.articulos.map { i ->
        LineaVenta(i.articuloId.takeIf { it > 0 }, i.nombre, i.cantidad, i.precioUnitario, datos.articulos.firstOrNull { it.id == i.articuloId }?.costo ?: 0.0)
    }
    val venta = registrarVenta(
        "domicilio", usuarioDe(p.sesion!!).username, lineas, pagos,
        propina = cuerpo.optDouble("propina", 0.0), clienteNombre = d.clienteNombre,
        tipoFactura = cuerpo.optString("tipo_factura", "pos"), descuento = cuerpo.optDouble("descuento", 0.0),
        domicilio = tarifaCobrada,
    )
    val e = entregaViva(d.id)
    estadoDomicilios.vendidas[venta.id] = EntregaVendida(
        e?.domiciliario?.nombre ?: d.domiciliario, e?.domiciliario?.placa, e?.llamadaEn, e?.asignadaEn, venta.creadoEn,
    )
    estadoDomicilios.domicilios.remove(d)
    emitir(
        "domicilios_changed",
        JSONObject().put("reason", "domicilio_cobrado").put("domicilio_id", d.id).put("venta_id", venta.id),
        p.clienteId,
    )
    return ok("venta_id" to venta.id, "total" to venta.total)
}

// --- Entregas ----------------------------------------------------------------------------

/** How long a round without takers blocks a new search. */
private const val BLOQUEO_SEGUNDOS = 90L

private fun entregaJson(e: EntregaEnCurso): JSONObject {
    val json = JSONObject()
        .put("id", e.id)
        .put("domicilio_id", e.domicilioId)
        .put("numero", e.numero)
        .put("estado", e.estado)
        .put("domiciliario_nombre", e.domiciliario?.nombre ?: JSONObject.NULL)
        .put("cliente_nombre", e.clienteNombre ?: JSONObject.NULL)
    if (e.estado == "buscando") {
        json.put(
            "oferta", JSONObject()
                .put("estado", e.ofertaEstado)
                .put("ronda", e.ronda)
                .put("ofrecida_a", e.ofrecidaA ?: JSONObject.NULL)
                .put("vence_en", e.venceEn ?: JSONObject.NULL)
                .put("bloqueada_hasta", e.bloqueadaHasta ?: JSONObject.NULL),
        )
    }
    return json
}

/**
 * POST /api/domicilios/{id}/domiciliario: offers the delivery to the first free courier, who takes
 * it at once. With every courier busy the round closes without takers and blocks the search for a
 * while; after two such rounds there are no more.
 */
private fun ServidorNorrorix.llamarDomiciliario(p: Peticion): Respuesta {
    val estado = estadoDomicilios
    val d = domicilio(p)
    if (d.articulos.none { it.confirmado }) {
        throw ErrorApi(409, "Confirme la comanda antes de llamar a un domiciliario.", "sin_confirmar")
    }
    val enServicio = estado.domiciliarios.filter { it.enServicio }
    if (enServicio.isEmpty()) throw ErrorApi(409, "No hay domiciliarios en servicio.", "sin_domiciliarios")
    var entrega = entregaViva(d.id)
    if (entrega != null && entrega.estado != "buscando") return ok("entrega" to entregaJson(entrega))
    if (entrega != null && entrega.ofertaEstado == "agotada") {
        val restantes = entrega.bloqueadaHasta?.let {
            java.time.Duration.between(OffsetDateTime.now(ServidorNorrorix.ZONA), OffsetDateTime.parse(it)).seconds
        } ?: 0L
        if (restantes > 0) {
            throw ErrorApi(
                409, "Espere para volver a buscar.", "busqueda_bloqueada",
                JSONObject().put("segundos_restantes", restantes.toInt()),
            )
        }
        if (entrega.ronda >= 2) throw ErrorApi(409, "Ya se buscó domiciliario dos veces.", "sin_mas_rondas")
        entrega.ronda++
    }
    if (entrega == null) {
        entrega = EntregaEnCurso(datos.siguienteId("entrega"), d.id, d.numero, d.clienteNombre, marcaDeTiempo())
        estado.entregas += entrega
    }
    val ocupados = estado.entregas.filter { it.estado in setOf("asignada", "en_camino") }.mapNotNull { it.domiciliario }
    val libre = enServicio.firstOrNull { it !in ocupados }
    val ahora = OffsetDateTime.now(ServidorNorrorix.ZONA)
    if (libre != null) {
        entrega.estado = "asignada"
        entrega.domiciliario = libre
        entrega.ofertaEstado = "aceptada"
        entrega.ofrecidaA = libre.nombre
        entrega.asignadaEn = marcaDeTiempo()
        d.domiciliario = libre.nombre
    } else {
        entrega.ofertaEstado = "agotada"
        entrega.ofrecidaA = null
        entrega.bloqueadaHasta = ahora.plusSeconds(BLOQUEO_SEGUNDOS).format(ServidorNorrorix.FORMATO_FECHA_HORA)
    }
    emitir("entregas_changed", JSONObject().put("reason", "domiciliario_llamado").put("domicilio_id", d.id), p.clienteId)
    return ok("entrega" to entregaJson(entrega))
}

private val MOTIVOS_CANCELACION = setOf("tardo_en_llegar", "cliente_cancelo", "mensajero_propio", "otro")

/**
 * DELETE /api/domicilios/{id}/domiciliario: a search is cancelled as is; a courier who already took
 * the delivery needs a reason (and a note for "otro"); one already on the way can't be cancelled.
 */
private fun ServidorNorrorix.cancelarDomiciliario(p: Peticion): Respuesta {
    val d = domicilio(p)
    val entrega = entregaViva(d.id) ?: throw ErrorApi(404, "El domicilio no tiene domiciliario.")
    if (entrega.estado == "en_camino") {
        throw ErrorApi(409, "El pedido ya va en camino: no se puede cancelar.", "entrega_en_camino")
    }
    if (entrega.estado == "asignada") {
        val cuerpo = p.json()
        val motivo = cuerpo.optString("motivo").trim()
        if (motivo !in MOTIVOS_CANCELACION) {
            throw ErrorApi(409, "Elija el motivo de la cancelación.", "motivo_requerido")
        }
        val nota = cuerpo.optString("nota").trim().take(255)
        if (motivo == "otro" && nota.isEmpty()) throw ErrorApi(409, "Escriba el motivo de la cancelación.", "nota_requerida")
        entrega.motivoCancelacion = motivo
        entrega.notaCancelacion = nota.ifEmpty { null }
    }
    entrega.estado = "cancelada"
    estadoDomicilios.entregas.remove(entrega)
    estadoDomicilios.canceladas += entrega
    if (d.domiciliario == entrega.domiciliario?.nombre) d.domiciliario = null
    emitir("entregas_changed", JSONObject().put("reason", "domiciliario_cancelado").put("domicilio_id", d.id), p.clienteId)
    return ok()
}

private fun ServidorNorrorix.listarCierres(p: Peticion): Respuesta {
    val desde = p.query["desde"]?.let { runCatching { LocalDate.parse(it) }.getOrNull() } ?: LocalDate.MIN
    val hasta = p.query["hasta"]?.let { runCatching { LocalDate.parse(it) }.getOrNull() } ?: LocalDate.MAX
    val lista = estadoDomicilios.cierres.filter { LocalDate.parse(it.cerradaEn.take(10)) in desde..hasta }
    return ok(
        "negocio" to datos.configuracion.negocioNombre,
        "cierres" to JSONArray(
            lista.map { c ->
                JSONObject()
                    .put("id", c.id)
                    .put("numero", c.numero)
                    .put("cliente_nombre", c.clienteNombre)
                    .put("telefono", c.telefono)
                    .put("domiciliario_nombre", c.domiciliario.nombre)
                    .put("domiciliario_placa", c.domiciliario.placa)
                    .put("total_pedido", c.totalPedido)
                    .put("pago_metodo", c.pagoMetodo)
                    .put("tiene_foto", c.tieneFoto)
                    .put("evidencia_nota", c.evidenciaNota ?: JSONObject.NULL)
                    .put("llamada_en", c.llamadaEn)
                    .put("en_camino_en", c.enCaminoEn)
                    .put("cerrada_en", c.cerradaEn)
            }
        ),
    )
}

/** A small solid PNG stands for the photo the courier took. */
private val FOTO_EVIDENCIA: ByteArray = Base64.getDecoder().decode(
    "iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAIAAACQkWg2AAAAFklEQVR4nGPwmvCIJMQwqmFUw/DVAABy2bwQ2+4zMQAAAABJRU5ErkJggg=="
)

private fun ServidorNorrorix.evidenciaCierre(p: Peticion): Respuesta {
    val id = p.entero("id")
    val cierre = estadoDomicilios.cierres.firstOrNull { it.id == id } ?: throw ErrorApi(404, "La entrega no existe.")
    if (!cierre.tieneFoto) throw ErrorApi(404, "La entrega no tiene foto de evidencia.")
    return Respuesta(200, FOTO_EVIDENCIA, "image/png")
}

/** Kitchen orders a delivery sent, for the tests. */
internal fun ServidorNorrorix.comandasDeDomicilio(domicilioId: Int): List<ServidorNorrorix.Comanda> =
    candado.withLock { datos.comandas.filter { it.domicilioId == domicilioId } }

/** Sales made by charging deliveries, for the tests. */
internal fun ServidorNorrorix.ventasDeDomicilios(): List<ServidorNorrorix.Venta> =
    candado.withLock { datos.ventas.filter { it.origen == "domicilio" } }

/**
 * A delivery already taken and sent to the kitchen, as another cashier would have left it (tests
 * whose job starts from one).
 */
internal fun ServidorNorrorix.domicilioEnCocina(cliente: String, articuloId: Int, cantidad: Int = 1, tarifa: Double = 0.0): Int = candado.withLock {
    val articulo = datos.articulos.first { it.id == articuloId }
    val d = Domicilio(datos.siguienteId("domicilio"), estadoDomicilios.siguienteNumero++, cliente, null, null, null, tarifa, marcaDeTiempo())
    d.articulos += ItemPedido(datos.siguienteId("item"), articulo.id, articulo.nombre, articulo.precioVenta, cantidad.toDouble(), confirmado = true)
    estadoDomicilios.domicilios += d
    d.id
}
