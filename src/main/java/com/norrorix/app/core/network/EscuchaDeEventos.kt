package com.norrorix.app.core.network

import android.os.SystemClock
import com.norrorix.app.core.avisos.PedidosDeLaCarta
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * La oreja del POS: escucha el stream de eventos de la caja y los reparte.
 *
 *  - UN SOLO bucle abre la llamada larga y parte las tandas por TIPO, en
 *    lugar de que cada pantalla abra su propia conexión.
 *  - SOLO los eventos AJENOS se reparten. El `origenClientId` identifica el
 *    cliente que mandó el cambio: lo propio ya lo conoce quien hizo la acción.
 */
object EscuchaDeEventos {

    /** Un aviso del piso: qué cambió y cómo quedó, para pintar sin re-pedir. */
    data class AvisoDeMesas(
        val comoQuedaron: Map<Int, EventosApi.EstadoDeMesa>,
        val mesasAfectadas: Set<Int>,
        val cambioLaGrilla: Boolean,
    )

    /** Un aviso de cuentas de caja rápida. */
    data class AvisoDeCuentas(val cuentasAfectadas: Set<Int>, val cambioLaLista: Boolean)

    /**
     * No replay: collectors that subscribe later miss earlier notices. With a full buffer, emit
     * suspends the loop until the slowest collector makes room.
     */
    private val _mesas = MutableSharedFlow<AvisoDeMesas>(extraBufferCapacity = 16)
    val mesas: SharedFlow<AvisoDeMesas> = _mesas.asSharedFlow()

    private val _cuentas = MutableSharedFlow<AvisoDeCuentas>(extraBufferCapacity = 16)
    val cuentas: SharedFlow<AvisoDeCuentas> = _cuentas.asSharedFlow()

    /** Cambió un domicilio → las pantallas re-traen SU listado. */
    private val _domicilios = MutableSharedFlow<Unit>(extraBufferCapacity = 16)
    val domicilios: SharedFlow<Unit> = _domicilios.asSharedFlow()

    private val tipos = listOf(
        "articulos_changed", "mesa_changed", "domicilios_changed",
        "caja_rapida_changed", "entregas_changed", "comandas_changed",
    )

    // Razones que cambian la grilla de mesas, no solo el estado de una mesa.
    private val RAZONES_ESTRUCTURALES = setOf(
        "mesa_creada", "mesa_eliminada", "mesa_movida", "plano_guardado",
    )

    // Razones que cambian la lista de cuentas, no solo una cuenta.
    private val RAZONES_ESTRUCTURALES_CUENTAS = setOf(
        "cuenta_creada", "cuenta_eliminada", "cuenta_cobrada",
    )

    /**
     * The loop runs on the main thread. It suspends in escuchar and delay instead of blocking.
     */
    private val alcance = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var cursor: Long? = null
    private var escucha: Job? = null

    /**
     * Arranca el bucle. Idempotente: si ya corre, no hace nada. Sin catálogo
     * cargado no arranca.
     */
    fun iniciar() {
        // After detener, escucha is null, so this call starts a new loop.
        if (escucha?.isActive == true) return
        if (!CatalogoArticulos.estaCargado) return
        escucha = alcance.launch {
            while (isActive) {
                val comenzoEn = SystemClock.elapsedRealtime()
                try {
                    val tanda = EventosApi.escuchar(tipos, cursor)
                    // The cursor advances before distribution, even on an empty batch, so the next
                    // call continues after these events.
                    cursor = tanda.cursor
                    if (tanda.eventos.isEmpty()) {
                        esperarElPiso(comenzoEn)
                    } else {
                        repartir(tanda.eventos)
                    }
                } catch (_: EventosApi.ApiException) {
                    // Fallo de red o de la API: esperar antes de reintentar.
                    delay(ESPERA_TRAS_FALLO_MS)
                }
            }
        }
    }

    private suspend fun repartir(eventos: List<EventosApi.Evento>) {
        // Cambios de catálogo: si todos traen su estado se aplican directo;
        // si no, se recarga el catálogo completo.
        val cambiosDeCatalogo = eventos.filter { it.tipo == "articulos_changed" }
        if (cambiosDeCatalogo.isNotEmpty()) {
            val estados = cambiosDeCatalogo.mapNotNull { it.articulo }
            // mapNotNull drops events without articulo, so a size difference means at least one is
            // missing.
            if (estados.size != cambiosDeCatalogo.size) {
                // Un estado ausente invalida la tanda entera: se recarga todo
                // y un fallo de la recarga no corta el reparto.
                runCatching { CatalogoArticulos.cargar() }
            } else {
                CatalogoArticulos.aplicar(estados)
            }
        }

        // Todos los eventos de domicilios, incluso los propios, van a
        // PedidosDeLaCarta. El resto del reparto descarta los propios.
        eventos.filter { it.tipo == "domicilios_changed" }.forEach {
            // This runs before the filter by origenClientId, so PedidosDeLaCarta also sees this
            // client's own domicilios.
            PedidosDeLaCarta.recibir(it)
        }

        val domiciliosAjenos = eventos.filter {
            it.tipo == "domicilios_changed" && it.origenClientId != FiushHttpClient.idDeEsteCliente
        }
        if (domiciliosAjenos.isNotEmpty()) {
            // Los domicilios enviados a cocina por otro cliente se marcan como tomados.
            DomiciliosTomados.marcar(
                domiciliosAjenos
                    .filter { it.razon == "domicilio_a_cocina" }
                    .mapNotNull { it.domicilioId },
            )
            _domicilios.emit(Unit)
        }

        val mesasAjenas = eventos.filter {
            it.tipo == "mesa_changed" && it.origenClientId != FiushHttpClient.idDeEsteCliente
        }
        if (mesasAjenas.isNotEmpty()) {
            val comoQuedaron = mesasAjenas.mapNotNull { e ->
                val id = e.mesaId
                val estado = e.estado
                // A mesa with an id but no estado appears in mesasAfectadas but not in
                // comoQuedaron. If a mesa repeats, toMap keeps the last event.
                if (id != null && estado != null) id to estado else null
            }.toMap()
            _mesas.emit(
                AvisoDeMesas(
                    comoQuedaron = comoQuedaron,
                    mesasAfectadas = mesasAjenas.mapNotNull { it.mesaId }.toSet(),
                    cambioLaGrilla = mesasAjenas.any { it.razon in RAZONES_ESTRUCTURALES },
                ),
            )
        }

        // Any number of matching events produces a single Unit notice.
        if (eventos.any {
                it.tipo == "entregas_changed" && it.origenClientId != FiushHttpClient.idDeEsteCliente
            }
        ) _entregas.emit(Unit)

        if (eventos.any {
                it.tipo == "comandas_changed" && it.origenClientId != FiushHttpClient.idDeEsteCliente
            }
        ) _comandas.emit(Unit)

        val cajaAjena = eventos.filter {
            it.tipo == "caja_rapida_changed" && it.origenClientId != FiushHttpClient.idDeEsteCliente
        }
        if (cajaAjena.isNotEmpty()) {
            _cuentas.emit(
                AvisoDeCuentas(
                    cajaAjena.mapNotNull { it.cuentaId }.toSet(),
                    cajaAjena.any { it.razon in RAZONES_ESTRUCTURALES_CUENTAS },
                ),
            )
        }
    }

    /**
     * These are initialized after repartir's declaration but before iniciar can launch the loop,
     * so the loop always finds them ready.
     */
    private val _entregas = MutableSharedFlow<Unit>(extraBufferCapacity = 16)

    /** Cambiaron las entregas en otro cliente. */
    val entregas: SharedFlow<Unit> = _entregas.asSharedFlow()
    private val _comandas = MutableSharedFlow<Unit>(extraBufferCapacity = 16)

    /** Cambiaron las comandas en otro cliente. */
    val comandas: SharedFlow<Unit> = _comandas.asSharedFlow()

    private const val ESPERA_TRAS_FALLO_MS = 5_000L

    // Tiempo mínimo entre vueltas del bucle, contado desde que se abre la
    // llamada, no desde que vuelve.
    private const val ESPERA_MINIMA_ENTRE_VUELTAS_MS = 3_000L

    private suspend fun esperarElPiso(comenzoEn: Long) {
        // Waits only for what is left of the minimum. A call that returned empty after 1200 ms
        // sleeps 1800 ms more; one that took 4000 ms starts the next call at once.
        val descanso = ESPERA_MINIMA_ENTRE_VUELTAS_MS - (SystemClock.elapsedRealtime() - comenzoEn)
        if (descanso > 0) delay(descanso)
    }

    /** Detiene el bucle de escucha. */
    fun detener() {
        escucha?.cancel()
        escucha = null
    }

    /** Detiene la escucha y descarta el cursor. */
    fun olvidar() {
        detener()
        // detener keeps the cursor so a later iniciar resumes from it. Here it is cleared, so the
        // next listen goes out with a null cursor.
        cursor = null
    }
}
