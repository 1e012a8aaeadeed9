package com.norrorix.app.feature.gastos

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.norrorix.app.R
import com.norrorix.app.core.moneda.Moneda
import com.norrorix.app.core.network.Gasto
import com.norrorix.app.core.network.GastosApi
import com.norrorix.app.core.network.LobbyApi
import com.norrorix.app.core.network.MetodosPagoApi
import com.norrorix.app.core.network.Permisos
import com.norrorix.app.core.network.TurnosCajaApi
import java.time.LocalDate
import java.time.LocalDateTime
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

/**
 * Gastos del comercio: listado con filtro de fechas opcional, alta
 * optimista reconciliada por id temporal y eliminación optimista.
 */
class GastosViewModel(app: Application) : AndroidViewModel(app) {

    var desde by mutableStateOf<LocalDate?>(null)
        private set
    var hasta by mutableStateOf<LocalDate?>(null)
        private set

    var gastos by mutableStateOf<List<Gasto>>(emptyList())
        internal set
    var cargando by mutableStateOf(true)
        private set
    var mensajeError by mutableStateOf<String?>(null)
        private set

    /** Detalle abierto — se guarda el id, no la copia. */
    var seleccionadoId by mutableStateOf<Int?>(null)
        private set

    /** Métodos de pago de la tenant. */
    var metodos by mutableStateOf(MetodosPagoApi.METODOS_POR_DEFECTO)
        private set

    // Formulario de alta rápida.
    var concepto by mutableStateOf("")
    var monto by mutableStateOf("")
        internal set
    var metodo by mutableStateOf("efectivo")
    var nota by mutableStateOf("")

    /**
     * ¿Hay turno de caja abierto? `null` = aún no consultado o la consulta
     * falló. Se consulta una sola vez al entrar si [puedeRegistrar].
     */
    var turnoAbierto by mutableStateOf<Boolean?>(null)
        internal set

    /**
     * tryEmit never suspends. Up to 8 notices can wait for a slow collector before further ones
     * are rejected.
     */
    internal val _avisos = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val avisos: SharedFlow<String> = _avisos.asSharedFlow()

    // Se ignoran lecturas viejas que lleguen tarde (los filtros de fecha
    // pueden cambiar rápido y la respuesta vieja no debe pisar a la nueva).
    private var ultimaLectura = 0

    // Ids temporales (negativos) para gastos que todavía no tienen
    // respuesta del servidor.
    private var proximoIdTemporal = -1

    init {
        cargar()
        viewModelScope.launch {
            try {
                metodos = MetodosPagoApi.listar()
                // If the default method is not among the loaded ones, the first is selected.
                // first() requires the list to be non-empty.
                if (metodos.none { it.slug == metodo }) metodo = metodos.first().slug
            } catch (e: LobbyApi.ApiException) {
                _avisos.tryEmit(e.message ?: "")
            }
        }
        if (puedeRegistrar) {
            // Una sola consulta. El `runCatching` mantiene `null` ("no
            // sé") ante cualquier falla.
            viewModelScope.launch {
                runCatching { TurnosCajaApi.hayTurnoAbierto() }
                    .onSuccess { turnoAbierto = it }
            }
        }
    }

    /**
     * The lookup is by id, so the detail follows the row after it is replaced by the confirmed
     * version.
     */
    val seleccionado: Gasto? get() = gastos.firstOrNull { it.id == seleccionadoId }

    /** Permiso de alta rápida (`gastos_registrar`). */
    val puedeRegistrar: Boolean get() = Permisos.puede("gastos_registrar")

    /** Total del período cargado. */
    val total: Double get() = gastos.sumOf { it.monto }

    /** Total en efectivo — el que cuadra contra la caja física. */
    val totalEfectivo: Double get() = gastos.filter { it.metodo == "efectivo" }.sumOf { it.monto }

    /**
     * Nombre visible de [slug]: se resuelve contra los métodos cargados
     * y cae en el propio `slug` en mayúsculas si no está entre ellos.
     */
    fun nombreMetodo(slug: String): String =
        metodos.firstOrNull { it.slug == slug }?.nombre ?: slug.uppercase()

    fun cambiarDesde(fecha: LocalDate?) {
        desde = fecha
        // No admitir un rango invertido.
        if (fecha != null && hasta?.isBefore(fecha) == true) hasta = fecha
    }

    fun cambiarHasta(fecha: LocalDate?) {
        hasta = fecha
        if (fecha != null && desde?.isAfter(fecha) == true) desde = fecha
    }

    /** Entrada de monto filtrada (ver [Moneda]). */
    fun cambiarMonto(texto: String) {
        monto = Moneda.filtrarEntrada(texto)
    }

    fun cargar() {
        cargando = true
        mensajeError = null
        // Each call takes the next sequence number. The response is applied only if no later call
        // has started since.
        val mia = ++ultimaLectura
        viewModelScope.launch {
            try {
                val confirmados = GastosApi
                    .listar(desde?.toString(), hasta?.toString())
                    .gastos
                // A newer call to cargar superseded this one, so its response is dropped rather
                // than overwriting the newer filter's result.
                if (mia != ultimaLectura) return@launch
                // Se conservan los gastos que todavía no tienen respuesta
                // del servidor.
                val pendientes = gastos.filter { it.pendiente }
                // Optimistic rows awaiting the server survive the reload and stay on top.
                // Otherwise registrar could not find its temporary id to replace or remove it.
                gastos = pendientes + confirmados
                // The selection is dropped when the selected id is no longer in the reloaded list,
                // so no detail is shown for a missing expense.
                if (gastos.none { it.id == seleccionadoId }) seleccionadoId = null
            } catch (e: GastosApi.ApiException) {
                if (mia == ultimaLectura) mensajeError = e.message
            } finally {
                // Only the latest read clears the loading flag. An older read finishing early
                // would otherwise hide the spinner while the newer one is still running.
                if (mia == ultimaLectura) cargando = false
            }
        }
    }

    /**
     * Registra el gasto del formulario con una respuesta optimista: se
     * limpia el formulario y el gasto aparece (marcado) al instante,
     * reconciliado por id temporal con la respuesta del servidor.
     *
     * Validaciones del cliente: concepto obligatorio, monto positivo y
     * método.
     */
    fun registrar() {
        val app = getApplication<Application>()
        val conceptoLimpio = concepto.trim()
        if (conceptoLimpio.isEmpty()) {
            _avisos.tryEmit(app.getString(R.string.gas_falta_concepto)); return
        }
        val montoEnviado = Moneda.aBase(Moneda.leerNumero(monto))
        // This rejects an empty, zero or negative amount.
        if (montoEnviado <= 0.0) {
            _avisos.tryEmit(app.getString(R.string.gas_falta_monto)); return
        }
        if (metodo.isBlank()) {
            _avisos.tryEmit(app.getString(R.string.gas_falta_metodo)); return
        }
        val notaLimpia = nota.trim()
        val temporal = Gasto(
            id = proximoIdTemporal--,
            concepto = conceptoLimpio,
            monto = montoEnviado,
            metodo = metodo,
            pendiente = true,
            nota = notaLimpia.takeIf { it.isNotEmpty() },
            usuario = null,
            creadoEn = LocalDateTime.now().withNano(0).toString(),
        )
        gastos = listOf(temporal) + gastos
        // The form is cleared before the request so the next expense can be typed at once.
        concepto = ""; monto = ""; nota = ""
        viewModelScope.launch {
            try {
                val confirmado = GastosApi.crear(
                    concepto = conceptoLimpio,
                    monto = montoEnviado,
                    metodo = temporal.metodo,
                    nota = notaLimpia,
                )
                // Matching is by temporary id. If a reload ran meanwhile, the pending row was
                // kept, so the replacement still lands.
                gastos = gastos.map { if (it.id == temporal.id) confirmado else it }
                // Con un gasto aceptado el servidor corroboró que hay turno.
                turnoAbierto = true
                _avisos.tryEmit(app.getString(R.string.gas_registrado, confirmado.concepto))
            } catch (e: GastosApi.ApiException) {
                // Se retira la fila optimista...
                gastos = gastos.filter { it.id != temporal.id }
                // ...y el borrador vuelve al formulario para reintentar, sin
                // pisar lo que el cajero haya empezado a tipear en él.
                if (concepto.isEmpty()) concepto = conceptoLimpio
                // montoEnviado is in base currency. It is converted back with aDestino so the form
                // shows the amount as the cashier entered it.
                if (monto.isEmpty()) monto = Moneda.numeroPlano(Moneda.aDestino(montoEnviado))
                if (nota.isEmpty()) nota = notaLimpia
                if (e.sinRespuesta) {
                    // Sin respuesta: no se sabe si el servidor lo registró.
                    _avisos.tryEmit(app.getString(R.string.gas_sin_respuesta))
                    cargar() // si se enteró igual, el gasto aparece por acá
                } else {
                    if (e.codigo == "sin_turno") turnoAbierto = false
                    _avisos.tryEmit(e.message ?: "")
                }
            }
        }
    }

    fun abrirDetalle(gasto: Gasto) {
        seleccionadoId = gasto.id
    }

    fun cerrarDetalle() {
        seleccionadoId = null
    }

    /**
     * Elimina el gasto: se lo retira de la lista al instante (respuesta
     * optimista). Si el servidor lo rechaza se restituye en su posición
     * original.
     */
    fun eliminar(gasto: Gasto) {
        // Un gasto optimista todavía no existe en el servidor: no se elimina.
        if (gasto.pendiente) return
        val posicion = gastos.indexOfFirst { it.id == gasto.id }
        if (posicion == -1) return
        // The selection is cleared before the row disappears, so the detail never points at a
        // removed expense.
        seleccionadoId = null
        gastos = gastos.filter { it.id != gasto.id }
        viewModelScope.launch {
            val app = getApplication<Application>()
            try {
                GastosApi.eliminar(gasto.id)
                _avisos.tryEmit(app.getString(R.string.gas_eliminado))
            } catch (e: GastosApi.ApiException) {
                if (e.sinRespuesta) {
                    // El borrado podría haberse cumplido: no se restituye
                    // la fila, se verifica el estado real recargando.
                    _avisos.tryEmit(e.message ?: "")
                    cargar()
                } else {
                    // The list may have shrunk since removal, for example by a reload. For
                    // instance, position 5 in a list that now has 3 rows inserts at index 3, the
                    // end.
                    gastos = gastos.toMutableList().apply { add(posicion.coerceAtMost(size), gasto) }
                    if (e.codigo == "sin_turno") turnoAbierto = false
                    _avisos.tryEmit(e.message ?: "")
                }
            }
        }
    }
}

/**
 * The comparison is exact and case-sensitive, so any other casing or spacing of metodo does not
 * count as cash.
 */
private const val EFECTIVO = "efectivo"

/**
 * Indica si el gasto se pagó con el método `'efectivo'`.
 */
fun Gasto.esEfectivo(): Boolean = metodo == EFECTIVO
