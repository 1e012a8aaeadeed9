package com.norrorix.app.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.navigation.NavBackStackEntry
import com.norrorix.app.feature.login_negocio.DestinoPostLogin
import com.norrorix.app.feature.login_negocio.LoginNegocioScreen

/**
 * Login del negocio. El registro deja el usuario creado en el savedStateHandle de esta entrada;
 * un login terminado abre la pestaña del lobby o el panel de la plataforma.
 */
@Composable
fun LoginRoute(
    entrada: NavBackStackEntry,
    onLoginExitoso: (String) -> Unit,
    onIrRegistro: () -> Unit,
    onIrPlataforma: () -> Unit,
) {
    val usuarioRecienCreado by entrada.savedStateHandle
        .getStateFlow<String?>(FiushRutas.USUARIO_RECIEN_CREADO, null)
        .collectAsState()
    LoginNegocioScreen(
        onIrARegistro = onIrRegistro,
        onLoginExitoso = { destino ->
            when (destino) {
                DestinoPostLogin.LOBBY -> onLoginExitoso(FiushRutas.LOBBY)
                DestinoPostLogin.PANEL_PLATAFORMA -> onIrPlataforma()
            }
        },
        usuarioRecienCreado = usuarioRecienCreado,
    )
}
