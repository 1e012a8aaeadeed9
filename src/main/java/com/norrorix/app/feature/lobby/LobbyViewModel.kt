package com.norrorix.app.feature.lobby

import android.app.Application
import android.content.Context
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.norrorix.app.core.moneda.Moneda
import com.norrorix.app.core.network.CatalogoArticulos
import com.norrorix.app.core.network.CatalogoClientes
import com.norrorix.app.core.network.EscuchaDeEventos
import com.norrorix.app.core.network.LobbyApi
import com.norrorix.app.core.network.LobbyPrecargado
import com.norrorix.app.core.network.Piso
import com.norrorix.app.core.turnos.GestorTurnoCaja
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Carga los pisos con sus mesas en tiempo real: la grilla se pinta de entrada desde lo que quedó
 * precargado ([LobbyPrecargado]) y se sigue sola con los avisos de [EscuchaDeEventos].
 */
class LobbyViewModel(application: Application) : AndroidViewModel(application) {

    private val prefs = application.getSharedPreferences("fiush_restaurante_prefs", Context.MODE_PRIVATE)

    var pisos by mutableStateOf<List<Piso>>(emptyList())
        private set

    var pisoSeleccionadoId by mutableStateOf<Int?>(null)
        private set

    var cargando by mutableStateOf(true)
        private set

    var mensajeError by mutableStateOf<String?>(null)
        internal set

    var iniciandoRestaurante by mutableStateOf(false)
        private set

    var progresoInicio by mutableFloatStateOf(0f)
        private set

    var pasoInicioTexto by mutableStateOf("")
        private set

    var mostrarModalSinTurno by mutableStateOf(false)
        private set

    init {
        pisos = LobbyPrecargado.tomar() ?: emptyList()
        pisoSeleccionadoId = pisos.firstOrNull()?.id
        cargando = pisos.isEmpty()

        // Both the saved flag and a preloaded grid are required; with the flag set but nothing
        // preloaded, the full first-start sequence runs again.
        if (prefs.getBoolean("restaurante_iniciado", false) && pisos.isNotEmpty()) {
            // Ya fue iniciado pero queremos asegurarnos de que la caja esté activa
            verificarTurno()
            
            // Con pisos precargados no se muestra la pantalla de carga completa;
            // solo se refrescan en segundo plano.
            if (pisos.isNotEmpty()) {
                // Forced because pisos is not empty here; cargando stays false since this is not a
                // first load.
                cargarPisos(true)
            }
        } else {
            // Inicio por primera vez del restaurante en un dispositivo
            iniciarRestaurantePorPrimeraVez()
        }

        // Escuchar los cambios en tiempo real vía el Event Bus
        viewModelScope.launch {
            EscuchaDeEventos.mesas.collect { aviso ->
                aplicar(aviso)
            }
        }
    }

    /** ¿Hay un turno de caja abierto? */
    val hayTurnoAbierto: Boolean? get() = GestorTurnoCaja.turnoAbierto

    /** 
     * Secuencia de carga inicial del restaurante; va informando el progreso y el paso en curso.
     */
    fun iniciarRestaurantePorPrimeraVez() {
        iniciandoRestaurante = true
        cargando = true
        progresoInicio = 0.1f
        pasoInicioTexto = "Iniciando restaurante…"
        mensajeError = null

        viewModelScope.launch {
            try {
                // Paso 1: Catálogo de Artículos
                pasoInicioTexto = "Cargando catálogo de productos y artículos…"
                progresoInicio = 0.3f
                // A failure loading the article catalog is swallowed so startup continues to the
                // floors step.
                runCatching { CatalogoArticulos.cargar() }

                // Paso 2: Pisos y Mesas
                pasoInicioTexto = "Cargando pisos, mesas y salones…"
                progresoInicio = 0.55f
                val lista = LobbyApi.listarPisos()
                pisos = lista
                // Keeps the current selection if that floor still exists; with an empty list it
                // becomes null.
                if (pisoSeleccionadoId == null || pisos.none { it.id == pisoSeleccionadoId }) {
                    pisoSeleccionadoId = pisos.firstOrNull()?.id
                }

                // Paso 3: Moneda y precargas iniciales
                pasoInicioTexto = "Configurando moneda y preferencias…"
                progresoInicio = 0.75f
                Moneda.cargar()
                CatalogoClientes.precargar()

                // Paso 4: Estado de la Caja y Turnos
                pasoInicioTexto = "Verificando estado de caja y turnos…"
                progresoInicio = 0.9f
                val hayTurno = GestorTurnoCaja.verificarTurno(true)
                // The modal is not shown again once dismissed in this session.
                if (!hayTurno && !GestorTurnoCaja.modalIgnoradoEnSesion) {
                    mostrarModalSinTurno = true
                }

                // Completado
                pasoInicioTexto = "¡Todo listo! Abriendo restaurante…"
                progresoInicio = 1f
                // Keeps the 100% step visible for 400 ms before finally clears the flags.
                delay(400)

                // Written only after every step succeeded; if listarPisos or a later step throws,
                // the next launch repeats this sequence.
                prefs.edit().putBoolean("restaurante_iniciado", true).apply()
            } catch (e: Exception) {
                mensajeError = e.message ?: "Error al iniciar el restaurante"
            } finally {
                // Cleared on success and failure alike, so an error message is not hidden behind
                // the loading screen.
                cargando = false
                iniciandoRestaurante = false
            }
        }
    }

    /**
     * Consulta si la caja tiene un turno abierto y, si no lo hay, muestra el modal.
     */
    fun verificarTurno() {
        viewModelScope.launch {
            val hayTurno = GestorTurnoCaja.verificarTurno(true)
            if (!hayTurno && !GestorTurnoCaja.modalIgnoradoEnSesion) {
                mostrarModalSinTurno = true
            }
        }
    }

    fun descartarModalSinTurno() {
        mostrarModalSinTurno = false
        // Records the dismissal; both turn checks read modalIgnoradoEnSesion before showing the
        // modal.
        GestorTurnoCaja.ignorarModal()
    }

    /** Aplica un aviso de mesas a la grilla. Retocar en sitio lo que sigue; mirar a fondo lo nuevo. */
    private fun aplicar(aviso: EscuchaDeEventos.AvisoDeMesas) {
        // Ids of every table currently drawn; an affected id outside this set cannot be patched in
        // place.
        val mesasQueSeVen = pisos.flatMap { it.mesas }.map { it.id }.toSet()
        // An affected table with no entry in comoQuedaron has no final state to copy, so it forces
        // a full reload just like a grid change.
        val hayNoEnComoQuedaron = aviso.mesasAfectadas.any { it !in aviso.comoQuedaron }
        val hayAjenas = aviso.cambioLaGrilla || hayNoEnComoQuedaron
            || !mesasQueSeVen.containsAll(aviso.mesasAfectadas)

        if (hayAjenas) {
            cargarPisos(forzar = true) // la grilla cambió o hay mesas que no se pueden retocar en sitio
        } else {
            // In-place patch: only clienteNombre, articulosTotal and total are replaced; every
            // other field of the summary and all unaffected tables stay as they were.
            pisos = pisos.map { piso ->
                piso.copy(mesas = piso.mesas.map { resumen ->
                    aviso.comoQuedaron[resumen.id]?.let { estado ->
                        resumen.copy(
                            clienteNombre = estado.clienteNombre,
                            articulosTotal = estado.articulosTotal,
                            total = estado.total
                        )
                    } ?: resumen
                })
            }
        }
    }

    /** Trae los pisos del negocio y deja seleccionado el primero si la selección ya no existe. */
    fun cargarPisos(forzar: Boolean = false) {
        // Without forzar, an already filled grid is never fetched again, so callers that need
        // fresh data after a change must pass true.
        if (!forzar && pisos.isNotEmpty()) return
        val primeraCarga = pisos.isEmpty()
        if (primeraCarga) cargando = true
        mensajeError = null
        viewModelScope.launch {
            try {
                val lista = LobbyApi.listarPisos()
                pisos = lista
                if (pisoSeleccionadoId == null || pisos.none { it.id == pisoSeleccionadoId }) {
                    pisoSeleccionadoId = pisos.firstOrNull()?.id
                }
            } catch (e: LobbyApi.ApiException) {
                // API errors are shown only when nothing was drawn yet; a failed background
                // refresh keeps the previous grid silently.
                if (primeraCarga) mensajeError = e.message
            } finally {
                cargando = false
            }
        }
    }

    fun seleccionarPiso(pisoId: Int) {
        pisoSeleccionadoId = pisoId
    }

    fun agregarMesa() {
        // With no floor selected there is nowhere to add a table, so nothing is sent.
        val pisoId = pisoSeleccionadoId ?: return
        viewModelScope.launch {
            try {
                LobbyApi.crearMesa(pisoId)
                // Forced because the grid is already filled and would otherwise skip the fetch.
                cargarPisos(forzar = true)
            } catch (e: LobbyApi.ApiException) {
                mensajeError = e.message
            }
        }
    }

    fun eliminarMesa(mesaId: Int) {
        viewModelScope.launch {
            try {
                LobbyApi.eliminarMesa(mesaId)
                cargarPisos(forzar = true)
            } catch (e: LobbyApi.ApiException) {
                mensajeError = e.message
            }
        }
    }
}
