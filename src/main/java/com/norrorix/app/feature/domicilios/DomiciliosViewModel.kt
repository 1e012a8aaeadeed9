package com.norrorix.app.feature.domicilios

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.norrorix.app.core.avisos.PedidosDeLaCarta
import com.norrorix.app.core.network.DomicilioResumen
import com.norrorix.app.core.network.DomiciliosApi
import com.norrorix.app.core.network.DomiciliosTomados
import com.norrorix.app.core.network.Entrega
import com.norrorix.app.core.network.EntregasEnVivo
import com.norrorix.app.core.network.EscuchaDeEventos
import kotlinx.coroutines.launch

/**
 * Lista en vivo de domicilios y borrado de domicilios.
 */
class DomiciliosViewModel : ViewModel() {

    var domicilios by mutableStateOf<List<DomicilioResumen>>(emptyList())
        private set
    var cargando by mutableStateOf(true)
        private set
    var mensajeError by mutableStateOf<String?>(null)
        private set
    /** Ids de los domicilios tomados, en vivo. */
    var tomados by mutableStateOf(DomiciliosTomados.ids.value)
        private set
    /** Entregas por domicilio, en vivo. */
    var entregas by mutableStateOf(EntregasEnVivo.porDomicilio.value)
        private set

    init {
        viewModelScope.launch { EntregasEnVivo.porDomicilio.collect { entregas = it } }
        // Cada evento de domicilios recarga la lista.
        viewModelScope.launch { EscuchaDeEventos.domicilios.collect { cargar() } }
        viewModelScope.launch {
            DomiciliosTomados.ids.collect {
                tomados = it
            }
        }
    }

    fun cargar() {
        // An empty list counts as a first load, so the spinner and error show only when nothing is
        // on screen. An empty result therefore makes every reload behave like a first load.
        val primeraCarga = domicilios.isEmpty()
        if (primeraCarga) cargando = true
        mensajeError = null
        // Recarga las entregas en segundo plano.
        EntregasEnVivo.recargarEnSilencio()
        viewModelScope.launch {
            try {
                domicilios = DomiciliosApi.listar()
                // Drops taken ids that are no longer listed, so tomados holds only current
                // domicilios.
                DomiciliosTomados.conservarSolo(domicilios.map { it.id })
                // Sincroniza los pedidos en espera con los domicilios listados.
                PedidosDeLaCarta.sincronizarEnEspera(domicilios.map { it.id })
            } catch (e: DomiciliosApi.ApiException) {
                // Later reload failures leave the last good list without an error message.
                if (primeraCarga) mensajeError = e.message
            } finally {
                cargando = false
            }
        }
    }

    /** Elimina un domicilio y recarga la lista. */
    fun eliminar(domicilioId: Int) {
        viewModelScope.launch {
            try {
                DomiciliosApi.eliminar(domicilioId)
                cargar()
            } catch (e: DomiciliosApi.ApiException) {
                // Unlike reload failures, a failed delete always shows its error, even with a list
                // on screen.
                mensajeError = e.message
            }
        }
    }
}
