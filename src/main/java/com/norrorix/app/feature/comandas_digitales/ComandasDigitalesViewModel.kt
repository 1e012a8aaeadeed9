package com.norrorix.app.feature.comandas_digitales

import android.app.Application
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.norrorix.app.R
import com.norrorix.app.core.network.AuthApi
import com.norrorix.app.core.network.ComandaDigital
import com.norrorix.app.core.network.ComandasDigitalesApi
import com.norrorix.app.core.network.EscuchaDeEventos
import com.norrorix.app.core.network.Permisos
import com.norrorix.app.core.network.RelojServidor
import com.norrorix.app.core.network.RenglonComanda
import java.time.OffsetDateTime
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

/**
 * Position defines progression for siguienteEstado and estadoDerivado, so order matters.
 */
val ESTADOS_COMANDA = listOf("pendiente", "preparacion", "listo", "entregado")

/**
 * Returns null for the last or unknown states, so listo gives entregado and entregado gives null.
 */
fun siguienteEstado(estado: String): String? =
    ESTADOS_COMANDA.indexOf(estado).takeIf { it >= 0 }?.let { ESTADOS_COMANDA.getOrNull(it + 1) }

// The order as a whole is as far along as its least advanced line; unknown states count as the first one.
fun estadoDerivado(estados: List<String>): String {
    // An order with no lines counts as pendiente.
    if (estados.isEmpty()) return ESTADOS_COMANDA.first()
    return estados.minBy { ESTADOS_COMANDA.indexOf(it).coerceAtLeast(0) }
}

// Blank or unparseable timestamps yield null.
fun leerSello(iso: String?): OffsetDateTime? =
    iso?.takeIf { it.isNotBlank() }?.let { runCatching { OffsetDateTime.parse(it) }.getOrNull() }

fun ComandaDigital.minutosEsperando(ahoraMs: Long = RelojServidor.ahora()): Long {
    val pedido = leerSello(creadoEn) ?: return 0
    // Counts whole minutes rounded down, and never below zero, so 150000 ms gives 2.
    return ((ahoraMs - pedido.toInstant().toEpochMilli()) / 60_000).coerceAtLeast(0)
}

// Latest delivered (or ready, if the order isn't delivered yet) timestamp among the lines.
fun ComandaDigital.selloDeCierre(): OffsetDateTime? =
    items.mapNotNull { leerSello(if (estado == "entregado") it.entregadoEn else it.listoEn) }.maxOrNull()

/**
 * Tablero de producción (KDS) de las comandas digitales.
 *
 * Cada renglón avanza a su siguiente estado con [moverRenglon]; el estado de la comanda se deriva
 * del de sus renglones.
 *
 * Los avisos van por [avisos] (la vista los muestra con `snackbar`) en vez de dejar todo el
 * tablero en error: si ya había comandas en pantalla, solo avisa.
 */
class ComandasDigitalesViewModel(app: Application) : AndroidViewModel(app) {
    private val prefs = app.getSharedPreferences(ARCHIVO, Context.MODE_PRIVATE)

    /** Todas las comandas del tablero, con sus renglones. */
    var comandas by mutableStateOf<List<ComandaDigital>>(emptyList())
        private set

    var cargando by mutableStateOf(true)
        private set

    /** Error de la carga INICIAL (con el tablero aún vacío); si ya hay comandas se avisa por [avisos]. */
    var mensajeError by mutableStateOf<String?>(null)
        private set

    /**
     * Área de trabajo de la sesión abierta ("" = sin área): el tablero muestra solo las comandas
     * de esa área.
     */
    var area by mutableStateOf("")
        private set

    /** Si el tablero incluye las comandas entregadas; se recuerda entre aperturas. */
    var verEntregadas by mutableStateOf(prefs.getBoolean(CLAVE_VER_ENTREGADAS, false))
        private set

    /** Mensajes efímeros para el Snackbar (limpiada, desactualizada, sin red…). */
    private val _avisos = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val avisos = _avisos.asSharedFlow()

    // Número de la lectura más reciente: solo esa aplica su resultado. Mover un renglón también lo
    // incrementa, así que una lectura en vuelo no pisa el cambio optimista.
    private var ultimaLectura = 0

    init {
        cargar()
        // Área de la sesión; "" si no hay sesión abierta o la consulta falla. Ver [area].
        viewModelScope.launch {
            // Any failure here is swallowed, so area stays "" and every comanda stays visible.
            val sesion = runCatching { AuthApi.estadoSesion() }.getOrNull()
            (sesion as? AuthApi.EstadoSesion.Abierta)?.let { area = it.datos.areaTrabajo?.trim().orEmpty() }
        }
        // Relee en silencio con cada evento de comandas.
        viewModelScope.launch { EscuchaDeEventos.comandas.collect { cargar(enSilencio = true) } }
    }

    /** Si la sesión puede mover renglones (`comandas_gestionar`). */
    val puedeGestionar get() = Permisos.puede("comandas_gestionar")

    /** Las comandas que sirven a ESTA sesión: las de su área, o todas si no tiene área. */
    val visibles: List<ComandaDigital>
        get() = comandas.filter { area.isEmpty() || it.lugar == area }

    /** Hay comandas entregadas en el tablero. */
    val hayEntregadas get() = comandas.any { it.estado == "entregado" }

    /**
     * @param enSilencio no borra el error visible antes de releer.
     */
    fun cargar(enSilencio: Boolean = false) {
        // A non-silent load hides the previous error while it retries.
        if (!enSilencio) mensajeError = null
        if (!enSilencio && comandas.isEmpty()) cargando = true
        val mia = ++ultimaLectura
        viewModelScope.launch {
            try {
                val frescas = ComandasDigitalesApi.listar(verEntregadas)
                // A newer read, or a renglón move, has bumped the counter since this read began,
                // so its result is dropped to keep a stale list off the board.
                if (mia != ultimaLectura) return@launch
                comandas = frescas
                mensajeError = null
            } catch (e: ComandasDigitalesApi.ApiException) {
                if (mia != ultimaLectura) return@launch
                // An error shows on screen only while the first load is still empty. Once comandas
                // are visible, it goes out as a snackbar message.
                if (comandas.isEmpty() && cargando) {
                    mensajeError = e.message
                } else {
                    _avisos.tryEmit(e.message ?: "")
                }
            } finally {
                // Only the read whose number is still current clears the spinner.
                if (mia == ultimaLectura) cargando = false
            }
        }
    }

    /** Conmuta el historial, lo recuerda y recarga (ver [verEntregadas]). */
    fun cambiarVerEntregadas(valor: Boolean) {
        // The flag is set before cargar because listar reads verEntregadas. apply writes the
        // preference asynchronously.
        verEntregadas = valor
        prefs.edit().putBoolean(CLAVE_VER_ENTREGADAS, valor).apply()
        cargar()
    }

    /**
     * Avanza el renglón a su siguiente estado de inmediato en pantalla; si el servidor rechaza el
     * cambio, lo revierte y avisa.
     */
    fun moverRenglon(comandaId: Int, renglonId: Int) {
        val comanda = comandas.firstOrNull { it.id == comandaId } ?: return
        val renglon = comanda.items.firstOrNull { it.id == renglonId } ?: return
        // A renglón with no next state is left as is, and nothing is sent.
        val siguiente = siguienteEstado(renglon.estado) ?: return
        val estadoAnterior = renglon.estado
        val comandaAnterior = comanda.estado
        // Descarta las lecturas en vuelo, que traerían el estado previo al cambio (ver ultimaLectura).
        ultimaLectura++
        reemplazar(comandaId) { c ->
            val items = c.items.map { if (it.id == renglonId) it.copy(estado = siguiente) else it }
            // The comanda state is recomputed from its renglones so the board stays consistent
            // before the server answers.
            c.copy(estado = estadoDerivado(items.map { it.estado }), items = items)
        }
        viewModelScope.launch {
            try {
                val confirmada = ComandasDigitalesApi.moverDetalle(renglonId, siguiente)
                // El servidor devuelve el estado de la comanda; vacío = se queda el optimista.
                if (confirmada.isNotEmpty()) reemplazar(comandaId) { it.copy(estado = confirmada) }
            } catch (e: ComandasDigitalesApi.ApiException) {
                // Revierte el cambio optimista.
                reemplazar(comandaId) { c ->
                    c.copy(estado = comandaAnterior,
                        items = c.items.map { if (it.id == renglonId) it.copy(estado = estadoAnterior) else it })
                }
                when {
                    // El tablero tenía un estado viejo: avisa y resincroniza.
                    e.codigo == "desactualizada" -> {
                        _avisos.tryEmit(getApplication<Application>().getString(R.string.kds_desactualizada))
                        cargar(enSilencio = true)
                    }
                    // Sin respuesta del servidor: avisa y resincroniza.
                    e.sinRespuesta -> {
                        _avisos.tryEmit(e.message ?: "")
                        cargar(enSilencio = true)
                    }
                    else -> _avisos.tryEmit(e.message ?: "")
                }
            }
        }
    }

    /** Limpia del tablero las comandas entregadas y avisa cuántas fueron. */
    fun limpiarEntregadas() {
        viewModelScope.launch {
            try {
                val archivadas = ComandasDigitalesApi.limpiarEntregadas()
                val app = getApplication<Application>()
                _avisos.tryEmit(
                    if (archivadas == 1) app.getString(R.string.kds_limpiada)
                    else app.getString(R.string.kds_limpiadas, archivadas),
                )
                // Reloading drops the archived comandas from the board, while keeping any visible
                // error.
                cargar(enSilencio = true)
            } catch (e: ComandasDigitalesApi.ApiException) {
                _avisos.tryEmit(e.message ?: "")
            }
        }
    }

    private fun reemplazar(comandaId: Int, cambio: (ComandaDigital) -> ComandaDigital) {
        // A new list is assigned so the state change is observed. Ids that are not found leave the
        // list unchanged.
        comandas = comandas.map { if (it.id == comandaId) cambio(it) else it }
    }

    private companion object {
        const val ARCHIVO = "fiush_comandas_digitales"
        const val CLAVE_VER_ENTREGADAS = "ver_entregadas"
    }
}
