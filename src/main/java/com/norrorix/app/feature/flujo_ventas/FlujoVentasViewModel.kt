package com.norrorix.app.feature.flujo_ventas

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.norrorix.app.core.network.LobbyApi
import com.norrorix.app.core.network.ReporteFlujoVentasApi
import com.norrorix.app.core.network.SerieFlujo
import com.norrorix.app.core.network.TramoFlujo
import java.time.DayOfWeek
import java.time.LocalDate
import kotlinx.coroutines.launch

/**
 * Estado y carga de datos del Flujo de ventas.
 */
class FlujoVentasViewModel : ViewModel() {

    /** Granularidad activa (el segmentado). */
    var modo by mutableStateOf(ModoFlujo.DIA)
        private set

    /** Métrica activa (el toggle). Por defecto "Total". */
    var metricaTotal by mutableStateOf(true)

    var fecha by mutableStateOf(LocalDate.now())  // modo HORA: el día que se grafica
        private set
    /**
     * The default range runs from the first of the month to today, which is the same as the MES
     * shortcut, so that button starts active.
     */
    var desde by mutableStateOf(LocalDate.now().withDayOfMonth(1)) // modos DÍA y SEMANA: el rango consultado
        private set
    var hasta by mutableStateOf(LocalDate.now())
        private set

    /** La serie recibida del servidor (null hasta la primera carga correcta). */
    var serie by mutableStateOf<SerieFlujo?>(null)
        private set
    var cargando by mutableStateOf(true)
        private set
    var mensajeError by mutableStateOf<String?>(null)
        private set

    /** Tramo tocado para ver su detalle (índice en la serie), o null si ninguno. */
    var tramoElegido by mutableStateOf<Int?>(null)

    /** Número de la carga más reciente; solo esa aplica su resultado. */
    private var cargaActual = 0

    init {
        cargar()
    }

    fun cambiarModo(nuevo: ModoFlujo) {
        // Picking the current mode again does not reload.
        if (nuevo == modo) return
        modo = nuevo
        cargar()
    }

    /**
     * Date edits do not reload; the new dates take effect on the next cargar().
     */
    fun cambiarFecha(nueva: LocalDate) {
        fecha = nueva
    }

    /** Mueve el inicio del rango; si queda después del fin, el fin lo sigue. */
    fun cambiarDesde(nueva: LocalDate) {
        desde = nueva
        // This keeps desde never after hasta.
        if (hasta.isBefore(nueva)) hasta = nueva
    }

    /** Mueve el fin del rango; si queda antes del inicio, el inicio lo sigue. */
    fun cambiarHasta(nueva: LocalDate) {
        hasta = nueva
        if (desde.isAfter(nueva)) desde = nueva
    }

    /** Botones de acceso rápido: fijan modo y rango y vuelven a cargar. */
    fun aplicarAtajo(atajo: Atajo) {
        val hoy = LocalDate.now()
        when (atajo) {
            Atajo.HOY -> {
                modo = ModoFlujo.HORA
                fecha = hoy
            }
            else -> {
                // A range shortcut keeps SEMANA if it is active; only HORA falls back to DIA.
                if (modo == ModoFlujo.HORA) modo = ModoFlujo.DIA
                val (ini, fin) = rangoDe(atajo, hoy)
                desde = ini
                hasta = fin
            }
        }
        cargar()
    }

    /** ¿El botón `atajo` refleja la vista actual? HOY: modo HORA con fecha de hoy; los demás: modo
     *  distinto de HORA con el rango exacto. */
    fun atajoActivo(atajo: Atajo): Boolean {
        val hoy = LocalDate.now()
        if (atajo == Atajo.HOY) return modo == ModoFlujo.HORA && fecha == hoy
        val (ini, fin) = rangoDe(atajo, hoy)
        // Any later date edit breaks the exact match and turns the button off.
        return modo != ModoFlujo.HORA && desde == ini && hasta == fin
    }

    /** Rangos exactos de cada atajo. */
    private fun rangoDe(atajo: Atajo, hoy: LocalDate): Pair<LocalDate, LocalDate> = when (atajo) {
        Atajo.HOY        -> hoy to hoy
        // Weeks start on Monday, so on a Sunday the range covers the six days before plus today.
        Atajo.SEMANA     -> hoy.with(DayOfWeek.MONDAY) to hoy
        Atajo.MES        -> hoy.withDayOfMonth(1) to hoy
        Atajo.MES_PASADO -> {
            // From any day in March this gives 1 February to 28 or 29 February.
            val mesPasado = hoy.withDayOfMonth(1).minusMonths(1)
            mesPasado to mesPasado.withDayOfMonth(mesPasado.lengthOfMonth())
        }
    }

    /** Pide la serie al servidor para el modo y las fechas actuales. */
    fun cargar() {
        // The mode is captured when the call is made, so a later mode change does not switch this
        // load's endpoint.
        val pedido = modo
        val numero = ++cargaActual
        cargando = true
        mensajeError = null
        viewModelScope.launch {
            try {
                val s = when (pedido) {
                    ModoFlujo.HORA        -> ReporteFlujoVentasApi.porHora(fecha.toString())
                    ModoFlujo.SEMANA      -> ReporteFlujoVentasApi.porDiaSemana(desde.toString(), hasta.toString())
                    ModoFlujo.DIA         -> ReporteFlujoVentasApi.porDia(desde.toString(), hasta.toString())
                }
                if (numero != cargaActual) return@launch
                serie = s
                // The selected index refers to the old series, so it is cleared.
                tramoElegido = null
            } catch (e: LobbyApi.ApiException) {
                // On an API error the previous series stays shown; other exceptions are not caught
                // here.
                if (numero == cargaActual) mensajeError = e.message
            } finally {
                if (numero == cargaActual) cargando = false
            }
        }
    }

    /** El valor que grafica un tramo según la métrica activa. */
    fun valorDe(tramo: TramoFlujo): Double = if (metricaTotal) tramo.total else tramo.ventas.toDouble()

    /**
     * Mayor valor de la serie en la métrica activa, calculado en local; 0 si no hay serie.
     */
    val maximo: Double get() = serie?.tramos?.maxOfOrNull { valorDe(it) } ?: 0.0

    /**
     * El tramo con mayor valor en la métrica activa, ignorando tramos sin venta (null si no hay).
     */
    val pico: TramoFlujo?
        get() = serie?.tramos?.filter { valorDe(it) > 0 }?.maxByOrNull { valorDe(it) }
}
