/*
 * Holds the cash report screen's date range, loaded report, loading flag and error message as
 * Compose state, so the UI recomposes when they change. Construction starts a first load for
 * today's range. The date setters keep desde on or before hasta, but only cargar fetches a new
 * report.
 */
package com.norrorix.app.feature.reporte_caja

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.norrorix.app.core.network.LobbyApi
import com.norrorix.app.core.network.ReporteCaja
import com.norrorix.app.core.network.ReporteCajaApi
import java.time.LocalDate
import kotlinx.coroutines.launch

/**
 * Estado de la pantalla de reporte de caja: rango de fechas y el resultado de
 * [ReporteCajaApi]. El rango por defecto es "hoy".
 */
class ReporteCajaViewModel : ViewModel() {

    var desde by mutableStateOf(LocalDate.now())
        private set
    var hasta by mutableStateOf(LocalDate.now())
        private set
    var reporte by mutableStateOf<ReporteCaja?>(null)
        private set
    var cargando by mutableStateOf(true)
        private set
    var mensajeError by mutableStateOf<String?>(null)
        private set

    init {
        cargar()
    }

    /**
     * Moving desde past hasta pulls hasta along; for example, desde set to the 5th with hasta on
     * the 3rd moves hasta to the 5th.
     */
    fun cambiarDesde(fecha: LocalDate) {
        desde = fecha
        if (hasta.isBefore(fecha)) hasta = fecha
    }

    /**
     * Mirror of cambiarDesde, where an earlier hasta pulls desde back.
     */
    fun cambiarHasta(fecha: LocalDate) {
        hasta = fecha
        if (desde.isAfter(fecha)) desde = fecha
    }

    /**
     * The dates go out as ISO strings (yyyy-MM-dd) from LocalDate.toString; a failed call keeps
     * the previous reporte.
     */
    fun cargar() {
        cargando = true
        mensajeError = null
        viewModelScope.launch {
            try {
                reporte = ReporteCajaApi.obtener(desde.toString(), hasta.toString())
            } catch (e: LobbyApi.ApiException) {
                mensajeError = e.message
            } finally {
                // Runs on success and on failure, so the loading flag never stays stuck on true.
                cargando = false
            }
        }
    }
}
