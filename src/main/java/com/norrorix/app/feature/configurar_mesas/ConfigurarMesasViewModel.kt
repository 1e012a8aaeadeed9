package com.norrorix.app.feature.configurar_mesas

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.norrorix.app.core.network.LobbyApi
import com.norrorix.app.core.network.MesaPlano
import com.norrorix.app.core.network.MesaResumen
import com.norrorix.app.core.network.Piso
import kotlinx.coroutines.launch

/**
 * Pantalla de "Plano de mesas".
 *
 * Persiste directamente contra la API (`LobbyApi`). Permite arrastrar,
 * redimensionar y cambiar la forma de las mesas del piso activo, y guardar
 * todo el plano de una vez.
 */
class ConfigurarMesasViewModel : ViewModel() {

    private val LADO_MIN = 4.0
    private val LADO_MAX = 100.0
    private val ANCHO_DEF = 16.0
    private val ALTO_DEF = 14.0
    private val COLUMNAS = 5
    private val MARGEN = 2.0

    var pisos by mutableStateOf<List<Piso>>(emptyList())
        private set
    var pisoSeleccionadoId by mutableStateOf<Int?>(null)
        private set

    /**
     * Estado local del plano que se esta editando: una copia de las mesas
     * del piso activo para trabajar sobre ella y persistir todo junto.
     */
    var mesasEditables by mutableStateOf<List<MesaEditable>>(emptyList())
        private set
    var mesaSeleccionadaId by mutableStateOf<Int?>(null)
        private set

    /** `true` si el plano tiene cambios sin guardar contra la API. */
    var hayDirty by mutableStateOf(false)
        private set

    var cargando by mutableStateOf(true)
        private set
    var guardando by mutableStateOf(false)
        private set
    var procesandoMesa by mutableStateOf(false)
        private set
    var errorGuardar by mutableStateOf<String?>(null)
        private set
    var mensajeError by mutableStateOf<String?>(null)
        private set

    var dialogoNuevoPiso by mutableStateOf(false)
        private set
    var errorNuevoPiso by mutableStateOf<String?>(null)
        private set
    var creandoPiso by mutableStateOf(false)
        private set

    val mesaSeleccionada: MesaEditable?
        get() = mesasEditables.firstOrNull { it.id == mesaSeleccionadaId }

    val pisoActivo: Piso?
        get() = pisos.firstOrNull { it.id == pisoSeleccionadoId }

    fun cargarPisos() {
        cargando = true
        mensajeError = null
        viewModelScope.launch {
            try {
                pisos = LobbyApi.listarPisos()
                // The current floor is kept if it still exists. Otherwise the first floor is used,
                // or null when there are no floors.
                if (pisos.none { it.id == pisoSeleccionadoId }) {
                    pisoSeleccionadoId = pisos.firstOrNull()?.id
                }
                sincronizarMesasEditables()
            } catch (e: LobbyApi.ApiException) {
                mensajeError = e.message
            } finally {
                cargando = false
            }
        }
    }

    /**
     * Reconstruye `mesasEditables` desde el piso activo, conservando las
     * copias locales que ya existan para cada id. Tras un guardado exitoso
     * se vacia la lista antes de llamarla para partir de los datos del piso.
     */
    private fun sincronizarMesasEditables() {
        val piso = pisoActivo
        if (piso == null) {
            mesasEditables = emptyList()
            return
        }
        // Las mesas que ya tienen copia local la conservan; las demas
        // se construyen a partir de los datos del piso.
        val existentes = mesasEditables.associateBy { it.id }
        mesasEditables = piso.mesas.map { resumen ->
            existentes[resumen.id] ?: MesaEditable(
                id = resumen.id,
                numero = resumen.numero,
                capacidad = resumen.capacidad,
                abierta = resumen.articulosTotal > 0,
                posX = resumen.posX,
                posY = resumen.posY,
                ancho = resumen.ancho,
                alto = resumen.alto,
                forma = resumen.forma,
            )
        }
    }

    fun seleccionarPiso(pisoId: Int): Boolean {
        // Si hay cambios sin guardar, no dejamos cambiar de piso.
        if (hayDirty) return false
        pisoSeleccionadoId = pisoId
        mesaSeleccionadaId = null
        sincronizarMesasEditables()
        return true
    }

    fun seleccionar(mesaId: Int?) { mesaSeleccionadaId = mesaId }

    /** Desplaza una mesa segun un delta en pixeles, convertido a % del plano. */
    fun moverMesa(mesaId: Int, dxPx: Float, dyPx: Float, anchoPx: Float, altoPx: Float) {
        editarMesa(mesaId) { m ->
            val nuevoX = m.posX + (dxPx / anchoPx) * 100f
            val nuevoY = m.posY + (dyPx / altoPx) * 100f
            m.copy(
                posX = redondear(acotar(nuevoX, 0.0, 100.0 - m.ancho)),
                posY = redondear(acotar(nuevoY, 0.0, 100.0 - m.alto)),
            )
        }
    }

    /** Redimensiona una mesa segun un delta en pixeles, convertido a % del plano. */
    fun redimensionarMesa(mesaId: Int, dxPx: Float, dyPx: Float, anchoPx: Float, altoPx: Float) {
        editarMesa(mesaId) { m ->
            val nuevoAncho = m.ancho + (dxPx / anchoPx) * 100f
            val nuevoAlto = m.alto + (dyPx / altoPx) * 100f
            m.copy(
                ancho = redondear(acotar(nuevoAncho, LADO_MIN, minOf(LADO_MAX, LADO_MAX - m.posX))),
                alto = redondear(acotar(nuevoAlto, LADO_MIN, minOf(LADO_MAX, LADO_MAX - m.posY))),
            )
        }
    }

    fun cambiarForma(forma: String) {
        val id = mesaSeleccionadaId ?: return
        editarMesa(id) { it.copy(forma = forma) }
    }

    private fun editarMesa(mesaId: Int, cambio: (MesaEditable) -> MesaEditable) {
        var cambiado = false
        mesasEditables = mesasEditables.map { m ->
            if (m.id == mesaId) {
                val actualizada = cambio(m)
                if (actualizada != m) cambiado = true
                actualizada
            } else m
        }
        // Dirty is set only when the change alters the table. Only a successful `guardarPlano`
        // clears it.
        if (cambiado) hayDirty = true
    }

    /** Acomoda las mesas en una cuadricula de `COLUMNAS` columnas con el tamano por defecto. */
    fun acomodarEnCuadricula() {
        val anteriores = mesasEditables
        mesasEditables = mesasEditables.mapIndexed { i, m ->
            val col = i % COLUMNAS
            val fila = kotlin.math.floor(i.toDouble() / COLUMNAS).toInt()
            m.copy(
                posX = redondear(MARGEN + col * (ANCHO_DEF + MARGEN)),
                posY = redondear(MARGEN + fila * (ALTO_DEF + MARGEN)),
                ancho = ANCHO_DEF,
                alto = ALTO_DEF,
            )
        }
        // Data-class equality means a layout that is already in the grid does not mark the plan
        // dirty.
        if (mesasEditables != anteriores) hayDirty = true
    }

    /**
     * Crea una mesa nueva en el piso seleccionado, recarga los pisos y deja
     * seleccionada la mesa creada.
     */
    fun agregarMesa() {
        val pisoId = pisoSeleccionadoId ?: return
        // This blocks a second create or delete while one is still running.
        if (procesandoMesa) return
        procesandoMesa = true
        errorGuardar = null
        viewModelScope.launch {
            try {
                // The ids are taken before the create call so the new table is whichever id was
                // not there before. If no new id appears, the selection ends up null.
                val idsAntes = mesasEditables.map { it.id }.toSet()
                LobbyApi.crearMesa(pisoId)
                recargarPisos()
                // Seleccionar la mesa nueva para que el panel la muestre.
                mesaSeleccionadaId = mesasEditables.firstOrNull { it.id !in idsAntes }?.id
            } catch (e: LobbyApi.ApiException) {
                errorGuardar = e.message
            } finally {
                procesandoMesa = false
            }
        }
    }

    fun eliminarMesa() {
        val mesaId = mesaSeleccionadaId ?: return
        if (procesandoMesa) return
        procesandoMesa = true
        errorGuardar = null
        viewModelScope.launch {
            try {
                LobbyApi.eliminarMesa(mesaId)
                // The selection is cleared before the reload, because the deleted id will no
                // longer be in the list.
                mesaSeleccionadaId = null
                recargarPisos()
            } catch (e: LobbyApi.ApiException) {
                errorGuardar = e.message
            } finally {
                procesandoMesa = false
            }
        }
    }

    /**
     * Persiste el plano completo en una sola llamada: cada mesa lleva
     * posicion, tamano y forma. La API devuelve los pisos actualizados.
     */
    fun guardarPlano() {
        val pisoId = pisoSeleccionadoId ?: return
        // Nothing is sent while a save is running or when there are no changes.
        if (guardando || !hayDirty) return
        guardando = true
        errorGuardar = null
        viewModelScope.launch {
            try {
                val enviadas = mesasEditables
                val planos = enviadas.map {
                    MesaPlano(
                        id = it.id,
                        posX = it.posX,
                        posY = it.posY,
                        ancho = it.ancho,
                        alto = it.alto,
                        forma = it.forma,
                    )
                }
                pisos = LobbyApi.guardarPlano(pisoId, planos)
                // Edits made while the save was running keep their local copies and stay dirty.
                if (mesasEditables == enviadas) {
                    // Emptying the list first makes the rebuild take every table from the saved server
                    // data, because otherwise the local copies would be kept by id.
                    mesasEditables = emptyList()
                    // Dirty is cleared only after a successful save. On an API error the local edits
                    // and the dirty flag stay as they were.
                    hayDirty = false
                }
                sincronizarMesasEditables()
            } catch (e: LobbyApi.ApiException) {
                errorGuardar = e.message
            } finally {
                guardando = false
            }
        }
    }

    fun abrirDialogoNuevoPiso() {
        // Creating a floor switches to it, so this stays closed while there are unsaved edits.
        if (hayDirty) return
        errorNuevoPiso = null
        dialogoNuevoPiso = true
    }

    fun cerrarDialogoNuevoPiso() {
        dialogoNuevoPiso = false
        errorNuevoPiso = null
    }

    fun crearPiso(nombre: String) {
        val nombreLimpio = nombre.trim()
        if (nombreLimpio.isEmpty()) {
            errorNuevoPiso = "El nombre del piso es obligatorio."
            return
        }
        creandoPiso = true
        errorNuevoPiso = null
        viewModelScope.launch {
            try {
                val nuevo = LobbyApi.crearPiso(nombreLimpio)
                val idNuevo = nuevo.id
                pisos = LobbyApi.listarPisos()
                pisoSeleccionadoId = idNuevo
                mesaSeleccionadaId = null
                sincronizarMesasEditables()
                dialogoNuevoPiso = false
            } catch (e: LobbyApi.ApiException) {
                errorNuevoPiso = e.message
            } finally {
                creandoPiso = false
            }
        }
    }

    /** Recarga los pisos manteniendo el piso seleccionado si sigue existiendo. */
    private suspend fun recargarPisos() {
        pisos = LobbyApi.listarPisos()
        if (pisos.none { it.id == pisoSeleccionadoId }) {
            pisoSeleccionadoId = pisos.firstOrNull()?.id
        }
        sincronizarMesasEditables()
    }

    private fun acotar(v: Double, min: Double, max: Double): Double = 
        kotlin.math.max(min, kotlin.math.min(max, v))

    /** Redondea a 2 decimales. */
    private fun redondear(v: Double): Double = kotlin.math.round(v * 100) / 100
}
