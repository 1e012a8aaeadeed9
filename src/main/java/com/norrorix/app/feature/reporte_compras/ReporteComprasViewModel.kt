package com.norrorix.app.feature.reporte_compras

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.norrorix.app.R
import com.norrorix.app.core.network.Compra
import com.norrorix.app.core.network.DetalleCompra
import com.norrorix.app.core.network.MetodoPago
import com.norrorix.app.core.network.MetodosPagoApi
import com.norrorix.app.core.network.ReporteComprasApi
import com.norrorix.app.core.network.TurnosCajaApi
import java.time.LocalDate
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

/**
 * Motor de la pantalla de Compras: lista filtrable por fechas, detalle de
 * una compra y anulación de la compra abierta.
 */
class ReporteComprasViewModel : ViewModel() {
    /** Rango de fechas del listado. */
    var desde by mutableStateOf(LocalDate.now())
        private set
    var hasta by mutableStateOf(LocalDate.now())
        private set

    /**
     * Filtro en cliente sobre lo cargado: texto libre sobre el nombre del
     * proveedor, sin distinguir mayúsculas.
     */
    var proveedor by mutableStateOf("")

    var compras by mutableStateOf<List<Compra>>(emptyList())
        private set
    var cargando by mutableStateOf(true)
        private set
    var mensajeError by mutableStateOf<String?>(null)
        private set

    /** id de la compra abierta en el detalle; null = ninguno. */
    var seleccionada by mutableStateOf<Int?>(null)
        private set
    var detalle by mutableStateOf<DetalleCompra?>(null)
        internal set
    var detalleError by mutableStateOf<String?>(null)
        internal set

    /**
     * This fallback list stays until MetodosPagoApi.listar succeeds.
     */
    var metodos by mutableStateOf<List<MetodoPago>>(MetodosPagoApi.METODOS_POR_DEFECTO)
        private set

    /**
     * ¿Hay turno de caja abierto? Arranca null (desconocido); lo fijan la
     * consulta inicial, una anulación exitosa o un rechazo `sin_turno`.
     */
    var turnoAbierto by mutableStateOf<Boolean?>(null)
        internal set

    /** Anulación en curso: tapa doble clic y cierre del detalle. */
    var anulando by mutableStateOf(false)
        internal set

    /** Mensajes efímeros para el shell. */
    private val _avisos = MutableSharedFlow<AvisoCompras>(extraBufferCapacity = 8)
    val avisos: SharedFlow<AvisoCompras> = _avisos.asSharedFlow()

    init {
        cargar()
        // Si los métodos fallan, queda la lista de respaldo.
        viewModelScope.launch {
            runCatching { MetodosPagoApi.listar() }
                .onSuccess { metodos = it }
        }
        viewModelScope.launch {
            runCatching { TurnosCajaApi.hayTurnoAbierto() }
                .onSuccess { turnoAbierto = it }
        }
    }

    fun cambiarDesde(fecha: LocalDate) {
        desde = fecha
    }

    fun cambiarHasta(fecha: LocalDate) {
        hasta = fecha
    }

    /** compras ya acotadas por el filtro de proveedor. */
    fun visibles(sinProveedor: String): List<Compra> = if (proveedor.isBlank()) compras else {
        // The search text is trimmed and lowercased once, since both sides are compared in
        // lowercase.
        val buscado = proveedor.trim().lowercase()
        // Compras with no supplier are matched against the sinProveedor label, so searching that
        // label finds them.
        compras.filter { (it.proveedorNombre ?: sinProveedor).lowercase().contains(buscado) }
    }

    /** Número de la última consulta lanzada por [cargar]. */
    private var ultimaConsulta = 0

    fun cargar() {
        // Un rango invertido no viaja al backend: solo se avisa.
        if (desde.isAfter(hasta)) {
            _avisos.tryEmit(AvisoCompras(R.string.cxp_rango_invalido))
            return
        }
        // Número de esta consulta; manda la última disparada: una respuesta
        // lenta no pisa el listado del rango que sí se eligió.
        val miConsulta = ++ultimaConsulta
        cargando = true
        mensajeError = null
        viewModelScope.launch {
            try {
                // LocalDate.toString gives ISO-8601 dates, yyyy-MM-dd.
                val listadas = ReporteComprasApi.listar(desde.toString(), hasta.toString())
                // An older response that arrives late is dropped, so it never replaces the list
                // for the range chosen afterwards.
                if (miConsulta == ultimaConsulta) {
                    compras = listadas
                }
            } catch (e: ReporteComprasApi.ApiException) {
                if (miConsulta == ultimaConsulta) {
                    // Una consulta fallida no muestra el listado anterior:
                    // se limpia lo previo y se informa el error.
                    compras = emptyList()
                    mensajeError = e.message
                }
            } finally {
                // Only the newest query clears the spinner; if an older one finished first, it
                // would hide the spinner while the newer one is still loading.
                if (miConsulta == ultimaConsulta) {
                    cargando = false
                }
            }
        }
    }

    /** Abre el detalle de la compra y lo lee del backend. */
    fun seleccionar(id: Int) {
        seleccionada = id
        // The previous compra's detail is cleared so it doesn't show under the new selection.
        detalle = null
        releerDetalle(id)
    }

    /**
     * Re-lee el detalle sin reiniciar la selección: una respuesta tardía no
     * se aplica si el usuario ya cerró o cambió de compra.
     */
    fun releerDetalle(id: Int) {
        detalleError = null
        viewModelScope.launch {
            try {
                val leida = ReporteComprasApi.detalle(id)
                if (seleccionada == id) {
                    detalle = leida
                }
            } catch (e: ReporteComprasApi.ApiException) {
                if (seleccionada == id) {
                    detalleError = e.message
                }
            }
        }
    }

    fun cerrarDetalle() {
        // While a void is in progress, closing is ignored so its result lands on the panel that is
        // still open.
        if (!anulando) {
            seleccionada = null
            detalle = null
            detalleError = null
        }
    }

    /**
     * Anula la compra abierta. Motivo obligatorio de al menos 5 caracteres.
     */
    fun anular(motivoTexto: String) {
        val id = seleccionada ?: return
        // A second tap during a void is ignored. With no compra selected, the call returns
        // silently.
        if (anulando) return
        val motivo = motivoTexto.trim()
        // Length is counted after trimming; for example, "  abc  " has 3 characters and is
        // rejected.
        if (motivo.length < 5) {
            _avisos.tryEmit(AvisoCompras(R.string.rc_motivo_corto))
            return
        }
        anulando = true
        viewModelScope.launch {
            try {
                val anulada = ReporteComprasApi.anular(id, motivo)
                // Muestra el detalle ya anulado.
                if (seleccionada == id) {
                    detalle = anulada
                }
                // A successful void implies an open shift, because the backend rejects with
                // `sin_turno` when there isn't one.
                turnoAbierto = true
                _avisos.tryEmit(AvisoCompras(R.string.rc_anulada_aviso, listOf(id)))
                cargar() // refresca el listado
            } catch (e: ReporteComprasApi.ApiException) {
                when {
                    e.sinRespuesta -> {
                        // ¿Se anuló? El panel dice el verdadero estado.
                        _avisos.tryEmit(AvisoCompras(R.string.rc_sin_respuesta))
                        // The old, not-yet-voided detail is cleared so it isn't shown while the
                        // real state is re-read.
                        detalle = null
                        releerDetalle(id)
                        cargar()
                    }
                    e.codigo == "sin_turno" -> {
                        // Sin turno abierto no se puede anular; la anulación
                        // no llegó a aplicarse.
                        turnoAbierto = false
                        _avisos.tryEmit(AvisoCompras(mensaje = e.message))
                    }
                    else -> {
                        // Cualquier otro rechazo se muestra tal cual.
                        _avisos.tryEmit(AvisoCompras(mensaje = e.message))
                    }
                }
            } finally {
                anulando = false
            }
        }
    }
}
