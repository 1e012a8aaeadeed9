package com.norrorix.app.feature.mostrador

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.norrorix.app.core.network.CajaRapidaApi
import com.norrorix.app.core.network.CuentaResumen
import com.norrorix.app.core.network.EscuchaDeEventos
import kotlinx.coroutines.launch

/**
 * ViewModel del mostrador: carga el listado de cuentas y permite abrir cuentas nuevas.
 *
 * Cada aviso de cuentas recibido desde [EscuchaDeEventos] dispara una recarga del listado.
 */
class MostradorViewModel : ViewModel() {

    var cuentas by mutableStateOf(listOf<CuentaResumen>())
        private set
    var cargando by mutableStateOf(true)
        private set
    var mensajeError by mutableStateOf<String?>(null)
        private set

    var mostrandoCrearCuenta by mutableStateOf(false)
        private set
    var referenciaNuevaCuenta by mutableStateOf("")
        private set
    var creandoCuenta by mutableStateOf(false)
        private set
    var mensajeErrorCrearCuenta by mutableStateOf<String?>(null)
        private set

    init {
        // Escucha los avisos de cuentas mientras este ViewModel vive.
        viewModelScope.launch {
            // Each notice starts a separate load, and overlapping loads each assign cuentas, so
            // the last to finish wins.
            EscuchaDeEventos.cuentas.collect { cargarCuentas() }
        }
    }

    fun cargarCuentas() {
        // Solo se muestra "cargando" la primera vez (listado vacío): en las
        // recargas el listado actual sigue visible y, si la recarga falla,
        // no se muestra el error porque ya hay cuentas cargadas.
        val primeraCarga = cuentas.isEmpty()
        // If the server returns no accounts, every later reload also counts as a first load,
        // showing the spinner and any error.
        if (primeraCarga) {
            cargando = true
        }
        mensajeError = null
        viewModelScope.launch {
            try {
                cuentas = CajaRapidaApi.listarCuentas()
            } catch (e: CajaRapidaApi.ApiException) {
                if (primeraCarga) mensajeError = e.message
            } finally {
                cargando = false
            }
        }
    }

    fun abrirCrearCuenta() {
        mostrandoCrearCuenta = true
        // Each opening starts from an empty reference and no error.
        referenciaNuevaCuenta = ""
        mensajeErrorCrearCuenta = null
    }

    fun cerrarCrearCuenta() {
        // The dialog stays open while a request is in flight, so a failure message still has
        // somewhere to show.
        if (creandoCuenta) return
        mostrandoCrearCuenta = false
    }

    fun alCambiarReferenciaNuevaCuenta(texto: String) {
        referenciaNuevaCuenta = texto
    }

    /**
     * Crea una cuenta nueva en el servidor y la agrega localmente de inmediato
     * al listado. Notifica a [onCreada] con el id de la cuenta para que la UI
     * navegue al detalle.
     */
    fun crearCuenta(onCreada: (Int) -> Unit) {
        val referencia = referenciaNuevaCuenta.trim()
        // A whitespace-only reference is rejected, and a second tap during a pending request is
        // ignored.
        if (referencia.isEmpty() || creandoCuenta) return
        creandoCuenta = true
        mensajeErrorCrearCuenta = null
        viewModelScope.launch {
            try {
                val cuenta = CajaRapidaApi.crearCuenta(referencia)
                // The zeroed line count and total only hold until the next reload, which replaces
                // the whole list with the server's copy.
                cuentas = cuentas + CuentaResumen(
                    id = cuenta.id,
                    referencia = cuenta.referencia,
                    clienteNombre = cuenta.clienteNombre,
                    articulosTotal = 0,
                    total = 0.0,
                )
                mostrandoCrearCuenta = false
                onCreada(cuenta.id)
            } catch (e: CajaRapidaApi.ApiException) {
                mensajeErrorCrearCuenta = e.message
            } finally {
                creandoCuenta = false
            }
        }
    }
}
