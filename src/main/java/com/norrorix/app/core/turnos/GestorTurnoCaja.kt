package com.norrorix.app.core.turnos

import androidx.compose.runtime.mutableStateOf
import com.norrorix.app.core.network.TurnosCajaApi
import kotlin.coroutines.cancellation.CancellationException

/**
 * Encapsula la verificacion del estado del turno de caja.
 */
object GestorTurnoCaja {
    /**
     * null means not checked yet; the next verificarTurno call queries the server.
     */
    private val turnoAbiertoState = mutableStateOf<Boolean?>(null)
    private val modalIgnoradoEnSesionState = mutableStateOf(false)

    val turnoAbierto: Boolean?
        get() = turnoAbiertoState.value

    val modalIgnoradoEnSesion: Boolean
        get() = modalIgnoradoEnSesionState.value

    /**
     * Verifica si hay turno abierto.
     * @param forzar Si true, ignora el cache y consulta el servidor.
     * @return true si hay turno abierto.
     */
    suspend fun verificarTurno(forzar: Boolean = false): Boolean {
        if (!forzar && turnoAbiertoState.value != null) {
            return turnoAbiertoState.value == true
        }

        val resultado = try {
            TurnosCajaApi.hayTurnoAbierto()
        } catch (e: CancellationException) {
            throw e
        } catch (_: Throwable) {
            false
        }

        turnoAbiertoState.value = resultado
        return resultado
    }

    /**
     * Marca turno como abierto y reinicia estado del modal.
     */
    fun marcarTurnoAbierto() {
        turnoAbiertoState.value = true
        modalIgnoradoEnSesionState.value = false
    }

    /**
     * Marca turno como cerrado y deja el modal como ignorado en la sesion.
     */
    fun marcarTurnoCerrado() {
        turnoAbiertoState.value = false
        // Closing the shift also suppresses the open-shift modal for the rest of the session.
        modalIgnoradoEnSesionState.value = true
    }

    /**
     * Usuario rechazó abrir el turno (modal ignorado).
     */
    fun ignorarModal() {
        modalIgnoradoEnSesionState.value = true
    }

    /**
     * Reinicia todo el estado del gestor.
     */
    fun reiniciarSesion() {
        turnoAbiertoState.value = null
        modalIgnoradoEnSesionState.value = false
    }
}
