package com.norrorix.app.feature.reporte_devoluciones

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.norrorix.app.core.network.DevolucionCompra
import com.norrorix.app.core.network.DevolucionesCompraApi
import com.norrorix.app.core.network.MetodoPago
import com.norrorix.app.core.network.MetodosPagoApi
import java.time.LocalDate
import kotlinx.coroutines.launch

/**
 * ViewModel del reporte de devoluciones a proveedores: lista las devoluciones
 * hechas en el rango de fechas y permite filtrar por proveedor localmente.
 */
class ReporteDevolucionesViewModel : ViewModel() {

    var desde by mutableStateOf(LocalDate.now().withDayOfMonth(1))
        private set
    var hasta by mutableStateOf(LocalDate.now())
        private set
    var proveedor by mutableStateOf("")

    var devoluciones by mutableStateOf<List<DevolucionCompra>>(emptyList())
        private set
    var cargando by mutableStateOf(true)
        private set
    var mensajeError by mutableStateOf<String?>(null)
        private set
    /** true cuando el rango de fechas es invertido (desde posterior a hasta). */
    var rangoInvalido by mutableStateOf(false)
        private set

    /** Id de la devolución abierta en el detalle; null si el detalle está cerrado. */
    var seleccionada by mutableStateOf<Int?>(null)
        private set

    var metodos by mutableStateOf<List<MetodoPago>>(MetodosPagoApi.METODOS_POR_DEFECTO)
        private set

    // Guarda contra respuestas fuera de orden.
    private var ultimaConsulta = 0

    init {
        cargar()
        viewModelScope.launch {
            // On failure the default method list stays in place.
            runCatching { MetodosPagoApi.listar() }.onSuccess { metodos = it }
        }
    }

    /** Lista de devoluciones visible aplicando el filtro por nombre de proveedor. */
    fun visibles(sinProveedor: String): List<DevolucionCompra> {
        val filtro = proveedor.trim().lowercase()
        return if (filtro.isEmpty()) devoluciones
        else devoluciones.filter { (it.proveedorNombre ?: sinProveedor).lowercase().contains(filtro) }
    }

    fun cambiarDesde(fecha: LocalDate) { desde = fecha }
    fun cambiarHasta(fecha: LocalDate) { hasta = fecha }

    /** (Re)consulta el historial para el rango de fechas seleccionado. */
    fun cargar() {
        // An inverted range sets the flag and sends no request, leaving the previous list and
        // loading state as they were.
        if (desde.isAfter(hasta)) { rangoInvalido = true; return }
        rangoInvalido = false
        // Each call takes the next number, and only the holder of the current number may write
        // results.
        val miConsulta = ++ultimaConsulta
        cargando = true
        mensajeError = null
        viewModelScope.launch {
            try {
                val lista = DevolucionesCompraApi.listar(desde.toString(), hasta.toString())
                // A newer cargar() has started since this one was launched, so this result is
                // dropped to keep an older date range from overwriting the list.
                if (miConsulta != ultimaConsulta) return@launch
                devoluciones = lista
                // El detalle abierto puede haber dejado el rango de vista.
                if (lista.none { it.id == seleccionada }) seleccionada = null
            } catch (e: DevolucionesCompraApi.ApiException) {
                if (miConsulta != ultimaConsulta) return@launch
                devoluciones = emptyList()
                mensajeError = e.message
            } finally {
                // Only the latest query clears the loading flag, so an older one finishing first
                // cannot hide the newer one still in flight.
                if (miConsulta == ultimaConsulta) cargando = false
            }
        }
    }

    fun seleccionar(id: Int) { seleccionada = id }
    fun cerrarDetalle() { seleccionada = null }
}
