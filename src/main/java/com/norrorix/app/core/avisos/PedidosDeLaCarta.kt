package com.norrorix.app.core.avisos

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.norrorix.app.core.network.EventosApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

// La LISTA DE PENDIENTES de pedidos de carta, una "campanita".
//
// Vida del pedido:
//   PENDIENTE --domicilio_a_cocina--> COCINA --domicilio_cobrado--> ENVIADO
//   PENDIENTE --domicilio_cobrado--> ENVIADO
//   cualquier --domicilio_eliminado--> se QUITA
//
// Tres fuentes de eventos llegan a la MISMA regla:
//   1. SSE online en vivo (recibir).
//   2. data FCM de pedidos de carta (recibirPush) -> pedido PENDIENTE.
//   3. snapshot de pedidos en espera (sincronizarEnEspera) -> los que ya no
//      están en espera pasan a ENVIADO, salvo los recién creados.
object PedidosDeLaCarta {

    // Cantidad máxima de pedidos que se conservan en la lista.
    private const val MAXIMO = 40

    // Un pedido recién creado puede NO aparecer todavía en el snapshot.
    // Mientras sea reciente, ese snapshot no vale como evidencia de "ya enviado".
    private const val GRACIA_SYNC_MS = 60_000L

    private const val ARCHIVO = "fiush_aviso_pedidos"
    private const val CLAVE = "items"
    private const val TAG = "PedidosDeLaCarta"

    private val _pedidos = MutableStateFlow<List<PedidoAvisado>>(emptyList())
    val pedidos: StateFlow<List<PedidoAvisado>> = _pedidos.asStateFlow()

    private var prefs: SharedPreferences? = null

    // Carga la lista persistida UNA vez.
    fun inicializar(contexto: Context) {
        // Later calls keep the first prefs and do not reload. Until this runs, guardar does
        // nothing and changes live only in memory.
        if (prefs != null) return
        // applicationContext: no retiene Activities.
        prefs = contexto.applicationContext
            .getSharedPreferences(ARCHIVO, Context.MODE_PRIVATE)
        // This replaces the whole list, so anything published before the first call is overwritten
        // by the stored list.
        _pedidos.value = leer()
    }

    // Fuente 1 (SSE online). Las razones desconocidas se ignoran.
    fun recibir(evento: EventosApi.Evento) {
        val id = evento.domicilioId ?: return
        when (evento.razon) {
            "pedido_carta_recibido" -> evento.pedidoCarta?.let { agregar(id, it) }
            "domicilio_a_cocina" -> mover(id, EstadoPedido.COCINA)
            "domicilio_cobrado" -> mover(id, EstadoPedido.ENVIADO, evento.ventaId)
            "domicilio_eliminado" -> quitar(id)
        }
    }

    // Atendido desde una notificación FCM: el pedido pasa a COCINA.
    fun resolverPorPush(domicilioId: Int) = mover(domicilioId, EstadoPedido.COCINA)

    // Fuente 2 (FCM). Sin domicilio_id válido se ignora; los demás campos
    // ausentes o inválidos toman valores por defecto.
    fun recibirPush(datos: Map<String, String>) {
        val id = datos["domicilio_id"]?.toIntOrNull() ?: return
        val resumen = EventosApi.EstadoPedidoCarta(
            numero = datos["numero"]?.toIntOrNull() ?: 0,
            clienteNombre = datos["cliente_nombre"].orEmpty(),
            total = datos["total"]?.toDoubleOrNull() ?: 0.0,
            porVerificar = datos["por_verificar"]?.lowercase() in setOf("true", "1"),
            articulos = articulosDePush(datos["articulos"]),
        )
        agregar(id, resumen)
    }

    // Fuente 3 (snapshot). Todo pedido no enviado que ya no está en espera y
    // supera la gracia se marca ENVIADO.
    fun sincronizarEnEspera(idsEnEspera: Collection<Int>) {
        val atendidos = idsEnEspera.toSet()
        val ahora = System.currentTimeMillis()
        var huboCambios = false
        val nuevos = _pedidos.value.map { pedido ->
            val elegibleParaCobrar =
                pedido.estado != EstadoPedido.ENVIADO &&
                pedido.id !in atendidos &&
                ahora - pedido.cuando >= GRACIA_SYNC_MS
            if (!elegibleParaCobrar) return@map pedido
            huboCambios = true
            pedido.copy(estado = EstadoPedido.ENVIADO)
        }
        // When nothing changed, no emission or disk write happens.
        if (huboCambios) publicar(nuevos)
    }

    fun limpiar() = publicar(emptyList())

    // --- regla de estado: solo avanza -------------------------------------------

    private fun agregar(id: Int, resumen: EventosApi.EstadoPedidoCarta) {
        // A duplicate id is ignored, so push and SSE for the same order yield one entry. The first
        // arrival keeps its cuando.
        if (_pedidos.value.any { it.id == id }) return
        val nuevo = PedidoAvisado(
            id = id,
            numero = resumen.numero,
            cliente = resumen.clienteNombre.trim(),
            total = resumen.total,
            porVerificar = resumen.porVerificar,
            articulos = resumen.articulos,
            cuando = System.currentTimeMillis(),
            estado = EstadoPedido.PENDIENTE,
        )
        // Newest first, so trimming to MAXIMO drops the oldest entries: adding a 41st removes the
        // last one.
        publicar((listOf(nuevo) + _pedidos.value).take(MAXIMO))
    }

    private fun mover(id: Int, estado: EstadoPedido, ventaId: Int? = null) {
        val actuales = _pedidos.value
        // Events for an id not in the list are dropped, including a cobrado that arrives before
        // the order was added.
        val pedido = actuales.firstOrNull { it.id == id } ?: return
        // Solo se avanza: si el evento trae un estado menor que el registrado, es
        // tardío y se descarta.
        if (estado.ordinal <= pedido.estado.ordinal) return
        publicar(actuales.map {
            // A null ventaId keeps the one already recorded.
            if (it.id == id) it.copy(estado = estado, ventaId = ventaId ?: it.ventaId)
            else it
        })
    }

    private fun quitar(id: Int) {
        val actuales = _pedidos.value
        if (actuales.none { it.id == id }) return
        publicar(actuales.filterNot { it.id == id })
    }

    // --- persistencia (SharedPreferences) ---------------------------------------

    private fun publicar(nuevos: List<PedidoAvisado>) {
        _pedidos.value = nuevos
        guardar(nuevos)
    }

    private fun guardar(lista: List<PedidoAvisado>) {
        val local = prefs ?: return
        val arr = JSONArray()
        for (p in lista) {
            val arts = JSONArray()
            for (a in p.articulos) {
                arts.put(JSONObject().put("nombre", a.nombre).put("cantidad", a.cantidad))
            }
            arr.put(
                JSONObject()
                    .put("id", p.id)
                    .put("numero", p.numero)
                    .put("cliente", p.cliente)
                    .put("total", p.total)
                    .put("por_verificar", p.porVerificar)
                    .put("cuando", p.cuando)
                    .put("estado", p.estado.name)
                    .put("venta_id", p.ventaId ?: JSONObject.NULL)
                    .put("articulos", arts)
            )
        }
        // apply() writes in the background; this call does not wait for the disk.
        local.edit().putString(CLAVE, arr.toString()).apply()
    }

    private fun leer(): List<PedidoAvisado> {
        val local = prefs ?: return emptyList()
        val texto = local.getString(CLAVE, null) ?: return emptyList()
        return try {
            val arr = JSONArray(texto)
            (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                val id = o.optInt("id", 0)
                // Entries without a positive id are skipped, one by one.
                if (id <= 0) return@mapNotNull null
                PedidoAvisado(
                    id = id,
                    numero = o.optInt("numero", 0),
                    cliente = o.optString("cliente"),
                    total = o.optDouble("total", 0.0),
                    porVerificar = o.optBoolean("por_verificar", false),
                    articulos = leerArticulos(o.optJSONArray("articulos")),
                    cuando = o.optLong("cuando", 0),
                    estado = runCatching { EstadoPedido.valueOf(o.optString("estado")) }
                        .getOrDefault(EstadoPedido.PENDIENTE),
                    ventaId = o.optInt("venta_id", 0).takeIf { it > 0 },
                )
            }
        } catch (e: Exception) {
            // Persistencia corrompida: arrancar vacía antes que romper la app.
            Log.w(TAG, "No se pudo leer la campanita guardada", e)
            // One bad document discards the whole list, not just the broken entry.
            emptyList()
        }
    }

    private fun leerArticulos(arr: JSONArray?): List<ArticuloAvisado> {
        if (arr == null) return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            val a = arr.optJSONObject(i) ?: return@mapNotNull null
            val nombre = a.optString("nombre")
            // Blank names are dropped, and a missing cantidad defaults to 1.
            if (nombre.isBlank()) null
            else ArticuloAvisado(nombre, a.optInt("cantidad", 1))
        }
    }

    // El campo 'articulos' viaja como un String JSON dentro del data del FCM.
    // Ante cualquier forma inesperada se devuelve una lista vacía; nunca revienta
    // el parseo del push.
    private fun articulosDePush(crudo: String?): List<ArticuloAvisado> {
        if (crudo.isNullOrBlank()) return emptyList()
        return try {
            leerArticulos(JSONArray(crudo))
        } catch (e: Exception) {
            // Fallback tolerante: apóstrofes por comillas dobles.
            runCatching { leerArticulos(JSONArray(crudo.replace('\'', '"'))) }
                .getOrDefault(emptyList())
        }
    }
}
