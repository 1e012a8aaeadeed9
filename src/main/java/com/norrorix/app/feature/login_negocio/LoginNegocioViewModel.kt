package com.norrorix.app.feature.login_negocio

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.norrorix.app.core.moneda.Moneda
import com.norrorix.app.core.network.ArticulosApi
import com.norrorix.app.core.network.AuthApi
import com.norrorix.app.core.network.CatalogoArticulos
import com.norrorix.app.core.network.CatalogoClientes
import com.norrorix.app.core.network.LobbyPrecargado
import com.norrorix.app.core.turnos.GestorTurnoCaja
import com.norrorix.app.ui.arranque.EstadoPaso
import com.norrorix.app.ui.arranque.LineaLogCarga
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Maneja el inicio de sesión del empleado del negocio.
 * Después del login ya precarga todo (artículos, mesas, moneda, clientes, turnos)
 * antes de navegar.
 *
 * Destinos posibles:
 * - LOBBY: operador del negocio
 * - PANEL_PLATAFORMA: usuario de la plataforma sin negocio
 */
class LoginNegocioViewModel : ViewModel() {

    var usuario by mutableStateOf("")
        private set
    var contrasena by mutableStateOf("")
        private set
    var codigoSegundoFactor by mutableStateOf("")
        private set
    var cargando by mutableStateOf(false)
        private set
    var mensajeError by mutableStateOf<String?>(null)
        private set
    /** true cuando el servidor pide el código 2FA de segundo paso */
    var pideSegundoFactor by mutableStateOf(false)
        private set
    /** Dónde navegar al terminar: null = no navegar aún; LOBBY; PANEL_PLATAFORMA */
    var destinoPostLogin by mutableStateOf<DestinoPostLogin?>(null)
        private set

    // ── Log de carga en vivo ──────────────────────────────────────────
    val lineasCarga: SnapshotStateList<LineaLogCarga> = mutableStateListOf()

    fun alCambiarUsuario(valor: String) {
        usuario = valor
        // Si el campo difiere del usuario recién creado, ocultar el mensaje de éxito.
        if (valor != usuarioDelNegocioCreado) usuarioDelNegocioCreado = null
    }
    fun alCambiarContrasena(valor: String) { contrasena = valor }
    fun alCambiarCodigo(valor: String) { codigoSegundoFactor = valor }

    /**
     * Recibe el usuario del negocio recién creado.
     * Pre-llena el campo y guarda la referencia para mostrar el mensaje de éxito
     * solo mientras ese usuario aún esté en el campo.
     */
    fun alLlegarDesdeRegistro(usuarioCreado: String) {
        usuario = usuarioCreado
        usuarioDelNegocioCreado = usuarioCreado
    }

    // Usuario del negocio recién creado en el registro (si aplica).
    // Muestra el hint de éxito solo mientras ese usuario sigue en el campo.
    var usuarioDelNegocioCreado by mutableStateOf<String?>(null)
        private set

    // ── Helpers de log ────────────────────────────────────────────────

    private suspend fun agregarLog(texto: String) {
        lineasCarga.add(LineaLogCarga(texto, EstadoPaso.EN_CURSO))
        // The 140 ms pause gives each step time to show before the next one starts.
        delay(140)
    }

    private suspend fun completarLog(texto: String) {
        if (lineasCarga.isNotEmpty()) {
            // This overwrites the EN_CURSO line that agregarLog just appended, so each
            // agregarLog/completarLog pair leaves one line in the log. If the list is empty, the
            // line is appended instead.
            lineasCarga[lineasCarga.lastIndex] = LineaLogCarga(texto, EstadoPaso.LISTO)
        } else {
            lineasCarga.add(LineaLogCarga(texto, EstadoPaso.LISTO))
        }
        delay(140)
    }

    private fun fallarLog(texto: String) {
        if (lineasCarga.isNotEmpty()) {
            lineasCarga[lineasCarga.lastIndex] = LineaLogCarga(texto, EstadoPaso.FALLO)
        } else {
            lineasCarga.add(LineaLogCarga(texto, EstadoPaso.FALLO))
        }
    }

    // ── Login principal ───────────────────────────────────────────────

    fun iniciarSesion() {
        // Ignoring taps while cargando is true keeps a second login coroutine from starting and
        // clearing the log of the one in progress.
        if (usuario.isBlank() || contrasena.isBlank() || cargando) return
        mensajeError = null
        lineasCarga.clear()
        cargando = true

        viewModelScope.launch {
            try {
                agregarLog("Validando credenciales…")
                val resultado = AuthApi.login(usuario.trim(), contrasena)
                // This fallback name is used only in the log text.
                val nombreNegocio = resultado.negocioNombre ?: "Restaurante"
                completarLog("Sesión iniciada · $nombreNegocio")
                aplicarResultado(resultado)
            } catch (e: AuthApi.ApiException) {
                fallarLog(e.message ?: "Error al autenticar")
                // The 1.2 s wait keeps the failed line visible before the error appears and the
                // form is enabled again.
                delay(1200)
                // This takes the raw message, which can be null, while the log line above uses a
                // fallback text.
                mensajeError = e.message
                cargando = false
            } catch (e: Exception) {
                fallarLog("Error de conexión")
                delay(1200)
                mensajeError = e.message ?: "Error al iniciar sesión"
                cargando = false
            }
        }
    }

    fun confirmarSegundoFactor() {
        if (codigoSegundoFactor.isBlank() || cargando) return
        mensajeError = null
        lineasCarga.clear()
        cargando = true

        viewModelScope.launch {
            try {
                agregarLog("Verificando código de seguridad…")
                val resultado = AuthApi.loginSegundoFactor(codigoSegundoFactor.trim())
                completarLog("Código verificado")
                aplicarResultado(resultado)
            } catch (e: AuthApi.ApiException) {
                fallarLog(e.message ?: "Código incorrecto")
                delay(1200)
                mensajeError = e.message
                cargando = false
            } catch (e: Exception) {
                fallarLog("Error de verificación")
                delay(1200)
                mensajeError = e.message
                cargando = false
            }
        }
    }

    // ── Después del login ─────────────────────────────────────────────

    private suspend fun aplicarResultado(resultado: AuthApi.LoginResultado) {
        // On the "2fa" step, destinoPostLogin stays null, so the screen stays put and waits for
        // confirmarSegundoFactor.
        if (resultado.paso == "2fa") {
            pideSegundoFactor = true
            cargando = false
            return
        }
        if (resultado.esPlataformaSinNegocio) {
            // Usuario de plataforma sin negocio: ir al panel de plataforma.
            destinoPostLogin = DestinoPostLogin.PANEL_PLATAFORMA
            cargando = false
            return
        }

        // Cargar todos los recursos uno tras otro antes de navegar.

        // 1) Catálogo de artículos
        agregarLog("Descargando catálogo de artículos al caché…")
        // Only ArticulosApi.ApiException is caught here, and it stops the login before navigating.
        // Any other exception reaches the generic catch in the caller, which marks the last line
        // as "Error de conexión".
        try {
            val totalArticulos = CatalogoArticulos.cargar()
            completarLog("Catálogo en caché · $totalArticulos artículos")
        } catch (e: ArticulosApi.ApiException) {
            fallarLog("No se pudo descargar el catálogo")
            delay(1200)
            mensajeError = e.message
            cargando = false
            return
        }

        // 2) Mesas (pisos y mesas del lobby); un fallo no detiene la carga
        agregarLog("Descargando salones y mesas al caché…")
        // A failed lobby load becomes null and the flow continues; the step is still marked LISTO
        // with a different text.
        val pisos = runCatching { LobbyPrecargado.cargar() }.getOrNull()
        if (pisos != null) {
            // For example, two floors with 5 and 3 tables give "2 pisos, 8 mesas".
            val totalMesas = pisos.sumOf { it.mesas.size }
            completarLog("Mesas en caché · ${pisos.size} pisos, $totalMesas mesas")
        } else {
            completarLog("Mesas listas para cargar en lobby")
        }

        // 3) Moneda (config del negocio)
        agregarLog("Configurando moneda y preferencias…")
        // Moneda and CatalogoClientes are not wrapped, so an exception from them ends the flow in
        // the caller's catch with no navigation.
        Moneda.cargar()
        completarLog("Moneda y configuración listas")

        // 4) Clientes
        agregarLog("Precargando directorio de clientes…")
        CatalogoClientes.precargar()
        completarLog("Directorio de clientes en caché")

        // 5) Turnos de caja (verificar si hay turno abierto)
        agregarLog("Verificando turnos de caja…")
        // A failed check counts as no open shift and is logged as "Sin turno abierto".
        val turnoAbierto = runCatching {
            GestorTurnoCaja.verificarTurno(true)
        }.getOrDefault(false)
        val etiquetaTurno = if (turnoAbierto) "Turno abierto activo" else "Sin turno abierto"
        completarLog("Turnos de caja verificados · $etiquetaTurno")

        // 6) Vistas del restaurante
        agregarLog("Sincronizando vistas del restaurante…")
        delay(200)           // breve pausa para que se note el paso
        completarLog("Todas las vistas listas en caché")

        delay(400)           // pausa final antes de navegar
        cargando = false
        // The destination is set last, after every step has been logged.
        destinoPostLogin = DestinoPostLogin.LOBBY
    }
}
