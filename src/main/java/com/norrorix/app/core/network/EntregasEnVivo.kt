package com.norrorix.app.core.network

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Entregas (domiciliarios) activas por domicilio, compartidas fuera de
 * las pantallas. Se recargan con cada evento de entregas
 * ([recargarEnSilencio]); [llamar] y [cancelar] cambian el estado al
 * instante y lo corrigen con la respuesta del servidor.
 */
object EntregasEnVivo {

    /** Un pedido de motivo de cancelación abierto para un domicilio. */
    data class PedidoDeMotivo(val domicilioId: Int, val numero: Int, val domiciliarioNombre: String)

    /**
     * Main.immediate keeps every read and write of llamadasEnVuelo and ultimaLectura on the main
     * thread, so the plain set and counter need no locking.
     */
    private val alcance = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /** domicilio_id → entrega activa (sin domicilio, la llave es el id
     *  negado de la entrega). */
    private val _porDomicilio = MutableStateFlow<Map<Int, Entrega>>(emptyMap())
    val porDomicilio: StateFlow<Map<Int, Entrega>> = _porDomicilio.asStateFlow()

    /** Avisos para mostrar: resultados y errores de llamar/cancelar. */
    private val _avisos = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val avisos: SharedFlow<String> = _avisos.asSharedFlow()

    /** Domicilios con una llamada en curso: un reconteo no les borra la
     *  entrega puesta al instante. */
    private val llamadasEnVuelo = mutableSetOf<Int>()

    /** El pedido de motivo en curso; null = cerrado. */
    private val _pidiendoMotivo = MutableStateFlow<PedidoDeMotivo?>(null)
    val pidiendoMotivo: StateFlow<PedidoDeMotivo?> = _pidiendoMotivo.asStateFlow()

    /** Contra carreras: el reconteo MÁS NUEVO gana. */
    private var ultimaLectura = 0

    init {
        alcance.launch {
            EscuchaDeEventos.entregas.collect { recargarEnSilencio() }
        }
    }

    /** Trae las entregas activas del negocio. Un reconteo VIEJO no pisa
     *  uno nuevo. */
    suspend fun recargar() {
        // The counter is bumped before the suspending call, so a newer recargar or olvidar during
        // the wait makes this result stale and it is dropped.
        val lectura = ++ultimaLectura
        val lista = EntregasApi.listar()
        if (lectura != ultimaLectura) return
        // Sin domicilio, la llave es el id negado de la entrega.
        var mapa = lista
            .associateBy { it.domicilioId ?: -it.id }
            .toMutableMap()
        // Mientras dure una llamada, se conserva la entrega ya puesta
        // si el listado todavía no la trae.
        for (id in llamadasEnVuelo) {
            // This reads the map as it is after the wait, so an entry set by llamar or its
            // rollback survives a listing that does not include it yet.
            if (id !in mapa) _porDomicilio.value[id]?.let { mapa[id] = it }
        }
        _porDomicilio.value = mapa
    }

    fun recargarEnSilencio() {
        // Failures are swallowed and the map stays as it was.
        alcance.launch { runCatching { recargar() } }
    }

    /** Buscar domiciliario: el domicilio queda al instante como
     *  "buscando". Si el servidor lo rechaza, vuelve la entrega de antes
     *  (o ninguna) y se avisa el motivo. */
    fun llamar(domicilioId: Int, numero: Int) {
        val anterior = _porDomicilio.value[domicilioId]
        // id 0 marks an entry set locally before the server replies.
        poner(domicilioId, Entrega(
            id = 0, domicilioId = domicilioId, numero = numero,
            estado = "buscando", domiciliarioNombre = null,
            clienteNombre = null, oferta = null, optimista = true,
        ))
        // cancelar never adds here, so a recount during a cancellation can bring the assigned
        // driver back.
        llamadasEnVuelo.add(domicilioId)
        alcance.launch {
            try {
                poner(domicilioId, EntregasApi.llamar(domicilioId))
            } catch (e: EntregasApi.ApiException) {
                if (!e.sinRespuesta) {
                    poner(domicilioId, anterior)
                    _avisos.tryEmit(mensaje(e))
                    // Sólo busqueda_bloqueada y sin_mas_rondas se
                    // reconcilian con un reconteo; los demás rechazos
                    // se quedan con la entrega de antes.
                    if (e.codigo != "busqueda_bloqueada" &&
                        e.codigo != "sin_mas_rondas") return@launch
                } else {
                    // Sin respuesta no se sabe si el servidor escribió:
                    // el reconteo trae el estado real.
                }
                // Only a missing response or the two codes above reach this point. A successful
                // call keeps the server's entry without a recount.
                runCatching { recargar() }
            } finally {
                // Removal happens in finally, so it also runs on success and on other exceptions.
                // During the recount on 103 the id is still in flight, so the entry restored on 92
                // is kept.
                llamadasEnVuelo.remove(domicilioId)
            }
        }
    }

    /** Abre el pedido de motivo con el nombre del domiciliario actual. */
    fun pedirMotivo(domicilioId: Int, numero: Int) {
        val nombre = _porDomicilio.value[domicilioId]?.domiciliarioNombre.orEmpty()
        _pidiendoMotivo.value = PedidoDeMotivo(domicilioId, numero, nombre)
    }

    /** Cierra el pedido de motivo sin cancelar. */
    fun cerrarMotivo() { _pidiendoMotivo.value = null }

    /** Cancela el domiciliario asignado: el domicilio queda sin entrega
     *  al instante. [motivo] y [nota] son opcionales; si el servidor
     *  exige motivo y no se dio, se abre el pedido de motivo. */
    fun cancelar(domicilioId: Int, numero: Int, motivo: String? = null, nota: String? = null) {
        val anterior = _porDomicilio.value[domicilioId]
        poner(domicilioId, null)
        alcance.launch {
            try {
                EntregasApi.cancelar(domicilioId, motivo, nota)
                _avisos.tryEmit("Se canceló el domiciliario del domicilio #$numero")
            } catch (e: EntregasApi.ApiException) {
                if (!e.sinRespuesta) {
                    poner(domicilioId, anterior)
                    // Falta el motivo: el reconteo muestra el domiciliario
                    // real y el pedido de motivo se arma sobre ese.
                    if (e.codigo == "motivo_requerido" && motivo == null) {
                        // The recount runs first so the name comes from fresh data. If it fails,
                        // the name comes from the entry restored on 131.
                        runCatching { recargar() }
                        pedirMotivo(domicilioId, numero)
                        return@launch
                    }
                    _avisos.tryEmit(mensaje(e))
                    return@launch
                } else {
                    // Sin respuesta no se sabe si el servidor escribió:
                    // el reconteo trae el estado real.
                }
                // Only a missing response reaches this point.
                runCatching { recargar() }
            }
        }
    }

    /** Borra todo el estado; un reconteo pendiente ya no se aplica. */
    fun olvidar() {
        // Any recargar already waiting sees a different counter and does not apply its result.
        ultimaLectura++
        llamadasEnVuelo.clear()
        _porDomicilio.value = emptyMap()
        _pidiendoMotivo.value = null
    }

    private fun poner(domicilioId: Int, entrega: Entrega?) {
        // A new map is built each time so StateFlow sees a change.
        _porDomicilio.value = if (entrega == null) {
            _porDomicilio.value - domicilioId
        } else {
            _porDomicilio.value + (domicilioId to entrega)
        }
    }

    /**
     * Unlisted codes fall back to the exception message.
     */
    private fun mensaje(e: EntregasApi.ApiException): String = when (e.codigo) {
        "busqueda_bloqueada" -> "Espere ${minutosSegundos(e.segundosRestantes)} para volver a buscar."
        "entrega_en_camino" -> "El pedido ya va en camino: no se puede cancelar."
        "sin_domiciliarios" -> "No hay domiciliarios libres en este momento."
        "sin_confirmar" -> "Confirme la comanda antes de llamar a un domiciliario."
        "sin_mas_rondas" ->
            "Ya se buscó domiciliario dos veces para este pedido: despáchelo con su propio mensajero."
        "nota_requerida" -> "Escriba el motivo de la cancelación."
        "motivo_requerido" -> "Elija el motivo de la cancelación."
        else -> e.message ?: "Ocurrió un error inesperado."
    }

    /**
     * For example, 125 seconds gives "2:05".
     */
    fun minutosSegundos(segundos: Int): String {
        val m = segundos / 60
        val s = segundos % 60
        return "%d:%02d".format(m, s)
    }
}
