package com.norrorix.app.feature.reporte_venta_articulos

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.norrorix.app.core.network.ArticuloVendido
import com.norrorix.app.core.network.ReporteVentaArticulosApi
import com.norrorix.app.core.network.TotalesArticulos

import java.time.LocalDate

import kotlinx.coroutines.launch

/**
 * Estado y logica de la pantalla "Venta de articulos": arranca en el dia actual
 * y consulta el consolidado contra el servidor por el rango elegido.
 */
class ReporteVentaArticulosViewModel : ViewModel() {

    var recargarAlVolver = false

    /**
     * Counter of issued queries; only the reply matching the latest value is applied.
     */
    private var ultimaConsulta = 0

    var desde by mutableStateOf(LocalDate.now())
        private set
    var hasta by mutableStateOf(LocalDate.now())
        private set
    var buscar by mutableStateOf("")
    var articulos by mutableStateOf<List<ArticuloVendido>>(emptyList())
        private set
    var totales by mutableStateOf<TotalesArticulos?>(null)
        private set
    /**
     * Starts true because init launches the first query right away.
     */
    var cargando by mutableStateOf(true)
        private set
    var mensajeError by mutableStateOf<String?>(null)
        private set

    init {
        cargar()
    }

    /** Cambia el inicio del rango; si queda despues del fin, el fin lo sigue. */
    fun cambiarDesde(fecha: LocalDate) {
        // Changing dates does not reload; cargar() must be called afterwards.
        desde = fecha
        if (hasta.isBefore(fecha)) hasta = fecha
    }

    /** Cambia el fin del rango; si queda antes del inicio, el inicio lo sigue. */
    fun cambiarHasta(fecha: LocalDate) {
        hasta = fecha
        if (desde.isAfter(fecha)) desde = fecha
    }

    /** Consulta el servidor por el rango elegido. Solo aplica la respuesta de la
     *  consulta mas nueva (evita carreras entre consultas). */
    fun cargar() {
        val consulta = ++ultimaConsulta
        cargando = true
        mensajeError = null
        viewModelScope.launch {
            try {
                // Dates are sent in ISO form (yyyy-MM-dd) and the search text trimmed.
                val r = ReporteVentaArticulosApi.consolidado(
                    desde.toString(),
                    hasta.toString(),
                    buscar.trim(),
                    null,
                    null
                )
                if (consulta == ultimaConsulta) {
                    articulos = r.articulos
                    totales = r.totales
                }
            } catch (e: ReporteVentaArticulosApi.ApiException) {
                // Old results are cleared so stale data is not shown beside the error.
                if (consulta == ultimaConsulta) {
                    articulos = emptyList()
                    totales = null
                    mensajeError = e.message
                }
            } finally {
                // Only the latest query clears the flag; an older one finishing first leaves it
                // on.
                if (consulta == ultimaConsulta) cargando = false
            }
        }
    }
}
