/*
 * Loads the current session on creation and shows its data or a no-connection state. It also
 * creates a licence renewal payment order for the plan of the loaded business. renovar can run
 * only after the state is Listo with a non-blank plan. While a request is pending, further calls
 * are ignored. cerrarOrden clears the order and any error.
 */
package com.norrorix.app.feature.perfil

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.norrorix.app.core.network.AuthApi
import com.norrorix.app.core.network.PagosLicenciaApi
import com.norrorix.app.core.network.Permisos
import kotlinx.coroutines.launch

/**
 * Carga los datos básicos del negocio para mostrarlos en pantalla.
 */
class PerfilViewModel : ViewModel() {

    sealed interface Estado {
        data object Cargando : Estado
        data class Listo(val datos: AuthApi.LoginResultado) : Estado
        data object SinConexion : Estado
    }

    var estado by mutableStateOf<Estado>(Estado.Cargando)
        private set

    // Renovación de licencia: orden de pago creada, pedido en curso y error.
    var orden by mutableStateOf<PagosLicenciaApi.Orden?>(null)
        private set
    var pidiendoOrden by mutableStateOf(false)
        private set
    var errorOrden by mutableStateOf<String?>(null)
        private set

    /** Indica si el usuario tiene permiso para gestionar licencias. */
    val puedeRenovar: Boolean get() = Permisos.puede("licencias_gestionar")

    init {
        cargar()
    }

    fun cargar() {
        estado = Estado.Cargando
        viewModelScope.launch {
            // Any failure while reading the session, or a session that is not Abierta, ends in
            // SinConexion.
            val sesion = runCatching { AuthApi.estadoSesion() }.getOrNull()
            estado = if (sesion is AuthApi.EstadoSesion.Abierta) {
                Estado.Listo(sesion.datos)
            } else {
                Estado.SinConexion
            }
        }
    }

    /** Crea la orden de renovación del plan del negocio. */
    fun renovar() {
        // Stops a second tap from creating a duplicate order while one is being requested.
        if (pidiendoOrden) return
        // With no loaded data or a blank plan, the code shows an error and sends no request.
        val plan = (estado as? Estado.Listo)?.datos?.plan?.takeIf { it.isNotBlank() } ?: run {
            errorOrden = "Este negocio no tiene un plan asignado. Comuníquese con soporte."
            return
        }
        pidiendoOrden = true
        // Clears the previous error so it does not stay on screen while the new request runs.
        errorOrden = null
        viewModelScope.launch {
            try {
                orden = PagosLicenciaApi.crearOrdenRenovacion(plan)
            } catch (e: PagosLicenciaApi.ApiException) {
                errorOrden = e.message
            } finally {
                // Runs even when an exception other than ApiException escapes, so the button does
                // not stay locked.
                pidiendoOrden = false
            }
        }
    }

    /**
     * Dismisses the order dialog. Another renewal can then start from a clean state.
     */
    fun cerrarOrden() {
        orden = null
        errorOrden = null
    }
}
