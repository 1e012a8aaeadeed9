/*
 * Keeps the date range, reason and search filters for a list of article movements and loads
 * matching rows, a summary, a truncation flag and a limit from MovimientosArticulosApi.listado
 * into Compose state. Failure messages go out through a shared flow. Each cargar call takes a new
 * sequence number, and only the newest call may write results or clear cargando. The date setters
 * keep desde no later than hasta.
 */
package com.norrorix.app.feature.movimientos_articulos

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.norrorix.app.core.network.MovimientoArticulo
import com.norrorix.app.core.network.MovimientosArticulosApi
import com.norrorix.app.core.network.ResumenMovimientos
import java.time.LocalDate
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

class MovimientosArticulosViewModel : ViewModel() {
    var desde by mutableStateOf(LocalDate.now())
        private set
    var hasta by mutableStateOf(LocalDate.now())
        private set
    var motivo by mutableStateOf("")
    var buscar by mutableStateOf("")

    var movimientos by mutableStateOf<List<MovimientoArticulo>>(emptyList())
        private set
    var resumen by mutableStateOf<ResumenMovimientos?>(null)
        private set
    var truncado by mutableStateOf(false)
        private set
    var limite by mutableStateOf(0)
        private set
    var cargando by mutableStateOf(true)
        private set

    /**
     * There is no replay, so messages emitted while nothing collects are lost. The buffer of 4
     * lets tryEmit succeed without suspending when a collector lags.
     */
    private val _errores = MutableSharedFlow<String>(extraBufferCapacity = 4)
    val errores: SharedFlow<String> = _errores.asSharedFlow()

    // Versión de la última consulta: evita que una respuesta lenta pise a una más
    // reciente.
    private var ultimaConsulta = 0

    init { cargar() }

    /**
     * A desde set after the current hasta moves hasta to that same day, so the range never
     * inverts.
     */
    fun cambiarDesde(fecha: LocalDate) {
        desde = fecha
        if (hasta.isBefore(fecha)) hasta = fecha
    }

    /**
     * A hasta set before the current desde moves desde down to it as well.
     */
    fun cambiarHasta(fecha: LocalDate) {
        hasta = fecha
        if (desde.isAfter(fecha)) desde = fecha
    }

    fun cargar() {
        // If two calls overlap, the first gets 1 and the second gets 2, and only the response for
        // 2 is applied.
        val miConsulta = ++ultimaConsulta
        cargando = true
        viewModelScope.launch {
            try {
                // Dates are sent as ISO text from LocalDate.toString, and the search text is
                // trimmed while motivo is sent as typed.
                val res = MovimientosArticulosApi.listado(
                    desde.toString(),
                    hasta.toString(),
                    motivo,
                    buscar.trim(),
                )
                // The same check as in the catch and finally blocks, so an older response arriving
                // late is discarded.
                if (miConsulta != ultimaConsulta) return@launch // dejó de ser la consulta vigente
                movimientos = res.movimientos
                resumen = res.resumen
                truncado = res.truncado
                limite = res.limite
            } catch (e: MovimientosArticulosApi.ApiException) {
                if (miConsulta != ultimaConsulta) return@launch
                movimientos = emptyList()
                resumen = null
                truncado = false
                _errores.tryEmit(e.message ?: "")
            } finally {
                // A stale call ending late must not hide the spinner of a newer call still in
                // flight.
                if (miConsulta == ultimaConsulta) cargando = false
            }
        }
    }
}
