package com.norrorix.app.feature.reporte_venta

import android.graphics.BitmapFactory
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.norrorix.app.core.network.LobbyApi.ApiException
import com.norrorix.app.core.network.MetodoPago
import com.norrorix.app.core.network.MetodosPagoApi
import com.norrorix.app.core.network.ReporteEntrega
import com.norrorix.app.core.network.ReporteVentaApi
import com.norrorix.app.core.network.VentaDetalle
import com.norrorix.app.core.network.VentaResumen
import java.time.LocalDate
import kotlinx.coroutines.launch

class ReporteVentaViewModel : ViewModel() {
    var desde by mutableStateOf(LocalDate.now())
        private set
    var hasta by mutableStateOf(LocalDate.now())
        private set
    var origenFiltro by mutableStateOf<String?>(null)
        private set
    var metodoFiltro by mutableStateOf<String?>(null)
        private set
    var usuarioFiltro by mutableStateOf<String?>(null)
        private set
    /** Búsqueda parcial por nombre de cliente (solo ventas que tengan cliente). */
    var clienteFiltro by mutableStateOf("")

    var usuariosDisponibles by mutableStateOf<List<String>>(emptyList())
        private set
    /** Métodos de pago disponibles (se cargan una vez al iniciar). */
    var metodosPago by mutableStateOf<List<MetodoPago>>(emptyList())
        private set

    var ventas by mutableStateOf<List<VentaResumen>>(emptyList())
        private set
    var cargando by mutableStateOf(true)
        private set
    var mensajeError by mutableStateOf<String?>(null)
        private set

    var ventaSeleccionadaId by mutableStateOf<Int?>(null)
        private set
    var detalleVenta by mutableStateOf<VentaDetalle?>(null)
        private set
    var cargandoDetalle by mutableStateOf(false)
        private set
    var errorDetalle by mutableStateOf<String?>(null)
        private set
    var mensajeExitoAccion by mutableStateOf<String?>(null)
        private set

    var mostrandoDialogoAnular by mutableStateOf(false)
        private set
    var motivoAnulacion by mutableStateOf("")
    var cargandoAnulacion by mutableStateOf(false)
        private set

    /**
     * Filtros de hora (HH:mm). Si "desde" es posterior a "hasta"
     * (p. ej. 20:00 a 01:30), el rango cruza la medianoche (ver pasaFiltroHora).
     */
    var horaDesde by mutableStateOf("")
    var horaHasta by mutableStateOf("")

    /** Ventas visibles según cliente y hora (se aplica en el cliente). */
    val ventasFiltradas: List<VentaResumen>
        get() {
            val nombre = clienteFiltro.trim()
            return ventas.filter { v ->
                val pasaCliente = nombre.isEmpty() ||
                    v.clienteNombre?.contains(nombre, ignoreCase = true) == true
                pasaCliente && pasaFiltroHora(horaDe(v.creadoEn))
            }
        }

    /** Ventas no anuladas visibles según los filtros. */
    val ventasActivas: List<VentaResumen> get() = ventasFiltradas.filter { !it.anulada }

    /**
     * Totals exclude voided sales but follow the client and hour filters applied on this side.
     */
    val totalVentas: Double get() = ventasActivas.sumOf { it.neta }
    val totalPropinas: Double get() = ventasActivas.sumOf { it.propina }

    /**
     * `true` si la hora cae dentro del rango elegido. Sin hora no filtra nada.
     * Rango normal (09:00 a 18:00): la hora debe caer dentro del rango.
     * Rango "de noche" (20:00 a 01:30, desde después de hasta): la hora vale
     * cuando es >= desde (la venta aún es de esa noche) o <= hasta (ya es la
     * madrugada siguiente). Así un turno 20:00-01:30 se ve completo.
     */
    private fun pasaFiltroHora(hora: String): Boolean {
        val ini = horaDesde.takeIf { it.isNotBlank() }
        val fin = horaHasta.takeIf { it.isNotBlank() }
        if (ini == null && fin == null) return true
        return when {
            // HH:mm strings are fixed width and zero padded, so string comparison orders them like
            // times. With 20:00 to 01:30, "23:10" passes by >= ini and "00:45" passes by <= fin.
            ini != null && fin != null && ini <= fin -> hora >= ini && hora <= fin
            ini != null && fin != null -> hora >= ini || hora <= fin
            ini != null -> hora >= ini
            else -> hora <= fin!!
        }
    }

    /** "2026-07-01T14:30:00..." → "14:30". Vacío si el texto es más corto. */
    private fun horaDe(iso: String): String =
        if (iso.length >= 16) iso.substring(11, 16) else ""

    init {
        viewModelScope.launch {
            // If loading payment methods fails, the list stays empty. The sales report still
            // loads.
            runCatching { MetodosPagoApi.listar() }.onSuccess { metodosPago = it }
        }
        cargar()
    }

    fun cambiarDesde(fecha: LocalDate) {
        desde = fecha
        // Keeps desde <= hasta by moving the other end of the range along with it.
        if (hasta.isBefore(fecha)) hasta = fecha
    }

    fun cambiarHasta(fecha: LocalDate) {
        hasta = fecha
        if (desde.isAfter(fecha)) desde = fecha
    }

    fun cambiarOrigen(origen: String?) { origenFiltro = origen }
    fun cambiarMetodo(metodo: String?) { metodoFiltro = metodo }
    fun cambiarUsuario(usuario: String?) { usuarioFiltro = usuario }

    fun seleccionarVenta(ventaId: Int) {
        ventaSeleccionadaId = ventaId
        cargandoDetalle = true
        errorDetalle = null
        mensajeExitoAccion = null
        detalleVenta = null
        // Clears the previous sale's delivery data and enlarged image so they never appear under
        // the new sale.
        olvidarEntrega()
        viewModelScope.launch {
            try {
                val detalle = ReporteVentaApi.obtenerVenta(ventaId)
                if (ventaSeleccionadaId == ventaId) detalleVenta = detalle
            } catch (e: ApiException) {
                if (ventaSeleccionadaId == ventaId) errorDetalle = e.message
            } finally {
                if (ventaSeleccionadaId == ventaId) cargandoDetalle = false
            }
        }
    }

    fun cerrarModalDetalle() {
        ventaSeleccionadaId = null
        detalleVenta = null
        errorDetalle = null
        mensajeExitoAccion = null
        cargandoDetalle = false
        mostrandoDialogoAnular = false
        olvidarEntrega()
    }

    fun abrirDialogoAnular() {
        motivoAnulacion = ""
        mostrandoDialogoAnular = true
    }

    fun cerrarDialogoAnular() {
        mostrandoDialogoAnular = false
        motivoAnulacion = ""
    }

    // --- Entrega de la venta -------------------------------------------------

    var entregaAbierta by mutableStateOf(false)
        private set
    var reporteEntrega by mutableStateOf<ReporteEntrega?>(null)
        private set
    var falloEntrega by mutableStateOf(false)
        private set
    var fotoEntrega by mutableStateOf<ImageBitmap?>(null)
        private set

    /** Imagen que muestra el visor ampliado (foto de entrega o comprobante). */
    var imagenAmpliada by mutableStateOf<ImageBitmap?>(null)
        private set
    var cargandoComprobante by mutableStateOf(false)
        private set

    private fun olvidarEntrega() {
        entregaAbierta = false
        reporteEntrega = null
        falloEntrega = false
        fotoEntrega = null
        imagenAmpliada = null
    }

    /** Abre u oculta el apartado de entrega; la primera vez la consulta al server. */
    fun alternarReporteEntrega() {
        val ventaId = ventaSeleccionadaId ?: return
        entregaAbierta = !entregaAbierta
        // The server is only asked when the section opens with no sheet loaded. After a failure
        // the sheet stays null, so opening it again retries.
        if (entregaAbierta && reporteEntrega == null) cargarEntrega(ventaId)
    }

    /**
     * Trae la hoja de entrega y, si hay foto, su imagen. Si la descarga o la
     * decodificación fallan, la foto queda en null.
     */
    private fun cargarEntrega(ventaId: Int) {
        falloEntrega = false
        viewModelScope.launch {
            try {
                val entrega = ReporteVentaApi.obtenerEntrega(ventaId)
                // The user may have picked another sale or closed the modal while the request was
                // in flight, so the result is dropped unless the same sale is still selected.
                if (ventaSeleccionadaId != ventaId) return@launch
                reporteEntrega = entrega

                if (entrega.tieneFoto) {
                    // A failed photo download or decode leaves the photo null without marking the
                    // whole delivery as failed. The delivery sheet still shows.
                    val foto = runCatching {
                        decodificar(ReporteVentaApi.descargarImagen("/api/reporte-venta/ventas/$ventaId/entrega/evidencia"))
                    }.getOrNull()
                    if (ventaSeleccionadaId != ventaId) return@launch
                    fotoEntrega = foto
                }
            } catch (e: ApiException) {
                // Errors from an earlier sale must not show on the one now open.
                if (ventaSeleccionadaId == ventaId) {
                    falloEntrega = true
                    errorDetalle = e.message
                }
            }
        }
    }

    /** Descarga el comprobante de la venta y lo muestra en el visor. */
    fun verComprobante() {
        val ventaId = ventaSeleccionadaId ?: return
        // Repeated taps while a download runs start no second request.
        if (cargandoComprobante) return
        cargandoComprobante = true
        viewModelScope.launch {
            try {
                val imagen = decodificar(
                    ReporteVentaApi.descargarImagen("/api/reporte-venta/ventas/$ventaId/comprobante")
                )
                // A receipt for a sale that is no longer selected is discarded. The finally block
                // still clears the loading flag.
                if (ventaSeleccionadaId != ventaId) return@launch
                if (imagen == null) errorDetalle = "No se pudo abrir el comprobante."
                else imagenAmpliada = imagen
            } catch (e: ApiException) {
                errorDetalle = e.message
            } finally {
                cargandoComprobante = false
            }
        }
    }

    /**
     * With no photo loaded this sets null, which closes the viewer.
     */
    fun ampliarFotoEntrega() { imagenAmpliada = fotoEntrega }
    fun cerrarImagen() { imagenAmpliada = null }

    /** Solo una imagen que realmente decodifique entra por los visores. */
    private fun decodificar(bytes: ByteArray): ImageBitmap? =
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()

    fun reimprimirFactura() {
        val ventaId = ventaSeleccionadaId ?: return
        viewModelScope.launch {
            try {
                val res = ReporteVentaApi.reimprimirFactura(ventaId)
                mensajeExitoAccion = if (res.hayImpresora) {
                    "La factura se mandó a la impresora."
                } else {
                    // Sin impresora asignada en el lugar: avisar que el trabajo quedó en cola.
                    val lugar = res.lugar ?: "ese lugar"
                    "La factura quedó en cola, pero ningún equipo tiene impresora " +
                        "asignada a $lugar. Asígnela en Configuración → Impresoras y equipos."
                }
            } catch (e: ApiException) {
                errorDetalle = e.message
            }
        }
    }

    fun confirmarAnulacion() {
        val ventaId = ventaSeleccionadaId ?: return
        val motivo = motivoAnulacion.trim()
        // The reason is checked after trimming, so "  ab " counts as 2 characters and is rejected.
        if (motivo.length < 5) {
            errorDetalle = "El motivo debe tener al menos 5 caracteres."
            return
        }
        cargandoAnulacion = true
        errorDetalle = null
        viewModelScope.launch {
            try {
                // The server's response replaces the detail. The list is then reloaded so the
                // voided state drops the sale from the totals.
                detalleVenta = ReporteVentaApi.anularVenta(ventaId, motivoAnulacion.trim())
                mensajeExitoAccion = "Venta anulada correctamente."
                cerrarDialogoAnular()
                cargar()
            } catch (e: ApiException) {
                // On failure the dialog and the typed reason stay as they were, so the user can
                // retry.
                errorDetalle = e.message
            } finally {
                cargandoAnulacion = false
            }
        }
    }

    fun cargar() {
        cargando = true
        mensajeError = null
        viewModelScope.launch {
            try {
                ventas = ReporteVentaApi.listarVentas(
                    desde.toString(),
                    hasta.toString(),
                    usuarioFiltro,
                    origenFiltro,
                    metodoFiltro,
                )
                // Users come only from the sales just loaded, without nulls or duplicates, and in
                // order. While a user filter is active, the list holds only that user.
                usuariosDisponibles = ventas.mapNotNull { it.usuarioUsername }.distinct().sorted()
            } catch (e: ApiException) {
                mensajeError = e.message
            } finally {
                cargando = false
            }
        }
    }
}
