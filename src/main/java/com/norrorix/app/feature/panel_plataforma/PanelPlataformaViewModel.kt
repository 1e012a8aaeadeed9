package com.norrorix.app.feature.panel_plataforma

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.norrorix.app.core.avisos.PedidosDeLaCarta
import com.norrorix.app.core.moneda.Moneda
import com.norrorix.app.core.network.ArticulosApi
import com.norrorix.app.core.network.AuthApi
import com.norrorix.app.core.network.CatalogoArticulos
import com.norrorix.app.core.network.CatalogoClientes
import com.norrorix.app.core.network.LobbyPrecargado
import com.norrorix.app.core.network.MesasVistas
import com.norrorix.app.core.network.SuperadminApi
import com.norrorix.app.core.network.TenantResumen
import com.norrorix.app.core.push.PushNotificaciones
import com.norrorix.app.core.turnos.GestorTurnoCaja
import kotlinx.coroutines.launch

/**
 * Estado del panel de plataforma. Lista los negocios del SaaS y, con "Entrar",
 * hace actuar al superadmin en el panel de ese negocio.
 */
class PanelPlataformaViewModel : ViewModel() {

    /** Lista de negocios (tenants) del SaaS. Vacía mientras carga. */
    var tenants by mutableStateOf(emptyList<TenantResumen>())
        private set

    /** true mientras se carga la lista de negocios. */
    var cargando by mutableStateOf(true)
        private set

    /** Mensaje de error de la última operación (null = sin error). */
    var mensajeError by mutableStateOf<String?>(null)

    /** true mientras "entrar al panel de un negocio" está en curso. */
    var entrando by mutableStateOf(false)

    /** Id del negocio en el que el superadmin está operando tras "entrar al panel"
     *  (null = aún no entró). */
    var tenantParaOperar by mutableStateOf<Int?>(null)

    init {
        // Cargamos la lista de negocios del SaaS.
        cargarTenants()
    }

    /** (Re)carga la lista de negocios desde el backend. */
    fun cargarTenants() {
        cargando = true
        mensajeError = null
        viewModelScope.launch {
            try {
                // On failure the previous list is kept and only the error message changes.
                tenants = SuperadminApi.listarTenants()
            } catch (e: SuperadminApi.ApiException) {
                mensajeError = e.message
            } finally {
                // Runs on any outcome, including exceptions not caught above, so the loading state
                // never stays on.
                cargando = false
            }
        }
    }

    /**
     * “Entrar al panel” del negocio [tenantId]: cambia la identidad a ese negocio
     * y recarga los datos de la app para operar sobre él.
     */
    fun entrarATenant(tenantId: Int) {
        // Ignores taps while a switch is running; the finally block resets the flag, so a failed
        // attempt can be retried.
        if (entrando) return
        mensajeError = null
        entrando = true
        viewModelScope.launch {
            try {
                // Olvida el aparato en push antes de cambiar de negocio.
                runCatching { PushNotificaciones.olvidarAparato() }
                // A failure here stops everything after it, so nothing is reloaded for a business
                // that was not entered.
                SuperadminApi.entrarATenant(tenantId)
                // Recarga estado de sesión, catálogo, lobby y moneda del negocio nuevo.
                runCatching { AuthApi.estadoSesion() }
                // Not wrapped in runCatching, so an ArticulosApi.ApiException here aborts the
                // switch and is reported below.
                CatalogoArticulos.cargar()
                runCatching { LobbyPrecargado.cargar() }
                Moneda.olvidar()
                Moneda.cargar()
                // Arranca en limpio para el negocio nuevo: mesas, pedidos y turno.
                MesasVistas.limpiar()
                PedidosDeLaCarta.limpiar()
                GestorTurnoCaja.reiniciarSesion()
                CatalogoClientes.precargar()
                // Set only when every step above has completed; after a caught error it keeps its
                // previous value.
                tenantParaOperar = tenantId
            } catch (e: SuperadminApi.ApiException) {
                mensajeError = e.message
            } catch (e: ArticulosApi.ApiException) {
                mensajeError = e.message
            } finally {
                entrando = false
            }
        }
    }

}
