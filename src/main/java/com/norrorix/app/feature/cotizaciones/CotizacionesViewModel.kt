package com.norrorix.app.feature.cotizaciones

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.norrorix.app.R
import com.norrorix.app.core.network.ConfiguracionApi
import com.norrorix.app.core.network.Cotizacion
import com.norrorix.app.core.network.CotizacionesApi
import com.norrorix.app.core.network.DatosNegocio
import com.norrorix.app.core.network.Permisos
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

/** Slugs de filtro por estado ("" = todas). */
val FILTROS_ESTADO = listOf("", "pendiente", "aceptada", "rechazada", "vencida")

/**
 * Any unrecognized slug, not only "pendiente", maps to the pending label; the empty slug means
 * all.
 */
fun textoEstado(estado: String): Int = when (estado) {
    "aceptada" -> R.string.cot_estado_aceptada
    "rechazada" -> R.string.cot_estado_rechazada
    "vencida" -> R.string.cot_estado_vencida
    "" -> R.string.cot_filtro_todas
    else -> R.string.cot_estado_pendiente
}

/**
 * Estado de la pantalla de cotizaciones: listado de servidor con búsqueda y filtro
 * por estado; un panel de detalle; `cambiarEstado` optimista con reversión y error
 * como aviso; y la generación de PDF delegada a la vista vía [pdf].
 */
class CotizacionesViewModel(app: Application) : AndroidViewModel(app) {

    /** Criterio de búsqueda actual. */
    var buscar by mutableStateOf("")

    /** Filtro por estado. `""` = todas. */
    var estado by mutableStateOf("")

    var cotizaciones by mutableStateOf<List<Cotizacion>>(emptyList())
        private set
    var cargando by mutableStateOf(true)
        private set
    var mensajeError by mutableStateOf<String?>(null)
        private set

    /** Id de la cotización abierta en el panel de detalle; `null` = ninguna. */
    var seleccionadaId by mutableStateOf<Int?>(null)
        private set

    /** Verdadero mientras se genera un PDF (gatilla el botón). */
    var generandoPdf by mutableStateOf(false)
        private set

    /** Mensajes breves (acciones, errores) para la vista. */
    private val _avisos = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val avisos: SharedFlow<String> = _avisos.asSharedFlow()

    /** Cotización completa y datos del negocio, listos para que la vista genere el PDF. */
    private val _pdf = MutableSharedFlow<Pair<Cotizacion, DatosNegocio>>(extraBufferCapacity = 1)
    val pdf: SharedFlow<Pair<Cotizacion, DatosNegocio>> = _pdf.asSharedFlow()

    /** Verdadero mientras el menú ⋮ del detalle muestra sus acciones. */
    var accionesVisibles by mutableStateOf(false)

    /** Abre, en el botón ⋮ del detalle, el menú con las acciones que ofrecen sus botones. */
    fun mostrarAcciones() { accionesVisibles = true }

    /** Detalle completo (con ítems) de la seleccionada. */
    var completa by mutableStateOf<Cotizacion?>(null)
        private set

    /** Datos del negocio para la generación del PDF (se guardan al obtenerlos). */
    private var negocio: DatosNegocio? = null

    /** Token que descarta respuestas viejas (búsqueda rápida, cambio de filtro). */
    private var ultimaLectura = 0
    private var mostrada = false

    init {
        cargar()
    }

    /** Se invoca al volver a mostrar la pestaña: la primera vez solo marca; las
     *  siguientes recargan. */
    fun alMostrarse() {
        // The first show happens right after the load started in init, so it only sets the flag.
        if (mostrada) cargar() else mostrada = true
    }

    /** Cotización seleccionada actual, derivada de la lista (se refresca sola). */
    val seleccionada: Cotizacion? get() = cotizaciones.firstOrNull { it.id == seleccionadaId }

    /** Si el usuario tiene permiso para gestionar cotizaciones. */
    val puedeGestionar: Boolean get() = Permisos.puede("cotizaciones_gestionar")

    /** Cotizaciones de la lista visible en estado `aceptada`. */
    val aceptadas: List<Cotizacion> get() = cotizaciones.filter { it.estado == "aceptada" }

    /** Carga el listado con los filtros actuales. Stale-while-revalidate. */
    fun cargar() {
        // The full spinner shows only when nothing is displayed yet. Otherwise the old list stays
        // visible while the reload runs.
        cargando = cotizaciones.isEmpty()
        mensajeError = null
        // Each call takes a new token, and only the response with the latest token may write
        // state, so a slow earlier search can't overwrite a newer one.
        val mia = ++ultimaLectura
        viewModelScope.launch {
            try {
                val lista = CotizacionesApi.listar(buscar, estado)
                if (mia == ultimaLectura) {
                    cotizaciones = lista
                    // If the open quote is no longer in the filtered results, the detail panel
                    // closes.
                    if (lista.none { it.id == seleccionadaId }) seleccionadaId = null
                }
            } catch (e: CotizacionesApi.ApiException) {
                if (mia == ultimaLectura) {
                    // An error replaces the screen only when there is no list to show. With data
                    // already visible, it becomes a brief notice instead.
                    if (cotizaciones.isEmpty()) mensajeError = e.message
                    else _avisos.tryEmit(e.message ?: "")
                }
            } finally {
                // Only the latest read clears the spinner, so an older read that finishes first
                // doesn't hide the spinner of a read still pending.
                if (mia == ultimaLectura) cargando = false
            }
        }
    }

    /** Cambia el filtro de estado y recarga. */
    fun cambiarEstadoFiltro(valor: String) {
        estado = valor
        cargar()
    }

    /** Abre el detalle: muestra el resumen de inmediato y trae el completo (ítems).
     *  Si falla, el panel queda con el resumen ya visible. */
    fun abrirDetalle(c: Cotizacion) {
        seleccionadaId = c.id
        completa = null
        viewModelScope.launch {
            val det = try { CotizacionesApi.obtener(c.id) } catch (_: Throwable) { null }
            // The result is dropped if the user closed the panel or opened another quote while it
            // loaded.
            if (seleccionadaId == c.id) completa = det
        }
    }

    fun cerrarDetalle() {
        seleccionadaId = null
        completa = null
    }

    /** Cambia el estado de una cotización de forma optimista, revirtiendo si falla. */
    fun cambiarEstado(c: Cotizacion, nuevo: String) {
        // A snapshot of the visible row is taken for reverting. If the quote isn't in the list,
        // nothing happens.
        val original = cotizaciones.firstOrNull { it.id == c.id } ?: return
        reemplazar(c.id) { it.copy(estado = nuevo, estadoVisible = nuevo, pendiente = true) }
        viewModelScope.launch {
            val ctx = getApplication<Application>()
            try {
                val actual = CotizacionesApi.cambiarEstado(c.id, nuevo)
                // The list keeps only summaries, so items are stripped. The full response goes to
                // the detail panel only if that quote is open.
                reemplazar(c.id) { actual.copy(lineas = emptyList()) }
                if (seleccionadaId == c.id) completa = actual
                _avisos.tryEmit(
                    ctx.getString(
                        R.string.cot_estado_cambiado,
                        actual.numeroTexto,
                        ctx.getString(textoEstado(actual.estadoVisible)),
                    ),
                )
            } catch (e: CotizacionesApi.ApiException) {
                reemplazar(c.id) { original }
                _avisos.tryEmit(e.message ?: "")
            }
        }
    }

    /** Inicia la generación del PDF: pide la cotización completa y, una vez la tenga
     *  junto con los datos del negocio, la publica en [pdf] para la vista.
     *  `generandoPdf` gatilla el indicador en el botón. */
    fun pedirPdf(c: Cotizacion) {
        // This ignores repeated taps while a PDF is already being prepared.
        if (generandoPdf) return
        generandoPdf = true
        viewModelScope.launch {
            try {
                val completa = CotizacionesApi.obtener(c.id)
                // Business data is cached only after a successful fetch. On failure, the PDF is
                // still sent with blank data, and the next request tries again.
                val datos = negocio ?: runCatching {
                    ConfiguracionApi.datosNegocio()
                }.getOrNull()?.also { negocio = it } ?: DatosNegocio("", "", "")
                _pdf.tryEmit(completa to datos)
            } catch (e: CotizacionesApi.ApiException) {
                _avisos.tryEmit(e.message ?: "")
            } finally {
                generandoPdf = false
            }
        }
    }

    /** Reemplaza, en la lista visible, la cotización [id] por la transformación dada. */
    private fun reemplazar(id: Int, cambio: (Cotizacion) -> Cotizacion) {
        cotizaciones = cotizaciones.map { if (it.id == id) cambio(it) else it }
    }
}
