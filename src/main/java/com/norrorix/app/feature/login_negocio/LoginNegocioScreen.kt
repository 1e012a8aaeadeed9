/*
 * Renders the business login screen entirely from the view model's state and switches between a
 * user-and-password form and a second-factor code form depending on pideSegundoFactor. Field edits
 * go to the view model's alCambiar handlers, and the buttons call iniciarSesion or
 * confirmarSegundoFactor, so the screen holds no state of its own. Two effects connect the screen
 * to navigation: one forwards destinoPostLogin to onLoginExitoso once it is set, and the other
 * passes a just-registered user name to the view model. While cargando is true, a full-screen
 * loading view with log lines covers the form.
 */
package com.norrorix.app.feature.login_negocio

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.norrorix.app.R
import com.norrorix.app.ui.arranque.PantallaCargaConLogs
import com.norrorix.app.ui.components.CampoContrasena

/**
 * Pantalla de login del negocio.
 *
 * @param usuarioRecienCreado  Nombre del usuario recién registrado, si se llega desde el registro.
 * @param onIrARegistro        Se invoca al pulsar el botón de registro.
 * @param onLoginExitoso       Recibe el [DestinoPostLogin] tras el login.
 */
@Composable
fun LoginNegocioScreen(
    onIrARegistro: () -> Unit,
    onLoginExitoso: (DestinoPostLogin) -> Unit,
    usuarioRecienCreado: String? = null,
    viewModel: LoginNegocioViewModel = viewModel(),
) {
    // The effect below is keyed on this value, so it restarts whenever destinoPostLogin changes.
    val navEvent = viewModel.destinoPostLogin
    LaunchedEffect(navEvent) {
        // Only a non-null destination calls onLoginExitoso. The callback therefore runs at most
        // once for each distinct destination while this composable stays in composition.
        viewModel.destinoPostLogin?.let { onLoginExitoso(it) }
    }
    // Keyed on the argument, so it runs on the first composition and runs again only if a
    // different name is passed, not on every recomposition.
    LaunchedEffect(usuarioRecienCreado) {
        // Null or blank names such as "" or "  " skip the call, so opening the screen directly
        // leaves the view model untouched.
        if (!usuarioRecienCreado.isNullOrBlank()) {
            viewModel.alLlegarDesdeRegistro(usuarioRecienCreado)
        }
    }

    // imePadding shrinks the box by the keyboard height, so the scrollable column can bring the
    // fields above the on-screen keyboard.
    Box(modifier = Modifier.fillMaxSize().imePadding()) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp),
            verticalArrangement = Arrangement.Center,
        ) {
            // The two branches are exclusive but share mensajeError and cargando. An error left
            // from the first step still shows on the code form unless the view model clears it.
            if (viewModel.pideSegundoFactor) {
                // ── Pantalla de 2FA ───────────────────────────────────
                Text(
                    text  = stringResource(R.string.login_negocio_2fa_titulo),
                    style = MaterialTheme.typography.headlineMedium
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    text  = stringResource(R.string.login_negocio_2fa_subtitulo),
                    color = MaterialTheme.colorScheme.secondary,
                    style = MaterialTheme.typography.bodyMedium
                )
                Spacer(Modifier.height(32.dp))

                // NumberPassword requests a numeric, masked keyboard. Any limit on length or
                // characters depends on what alCambiarCodigo stores, because the field only
                // displays codigoSegundoFactor.
                OutlinedTextField(
                    value         = viewModel.codigoSegundoFactor,
                    onValueChange = viewModel::alCambiarCodigo,
                    label         = { Text(stringResource(R.string.login_negocio_campo_codigo)) },
                    modifier      = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.NumberPassword
                    ),
                    singleLine = true,
                )

                // Shown between the field and the button, so an error pushes the button down by
                // the message plus a 12 dp gap.
                MensajeError(viewModel.mensajeError)
                Spacer(Modifier.height(24.dp))

                BotonConCarga(
                    texto        = stringResource(R.string.login_negocio_boton_verificar),
                    cargando     = viewModel.cargando,
                    onClick      = viewModel::confirmarSegundoFactor
                )
            } else {
                // ── Pantalla de login normal ───────────────────────────
                Text(
                    text  = stringResource(R.string.login_negocio_titulo),
                    style = MaterialTheme.typography.headlineMedium
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    text  = stringResource(R.string.login_negocio_subtitulo),
                    color = MaterialTheme.colorScheme.secondary,
                    style = MaterialTheme.typography.bodyMedium
                )
                Spacer(Modifier.height(32.dp))

                // This notice appears only while usuarioDelNegocioCreado is non-null, with the
                // name inserted into the formatted string resource.
                viewModel.usuarioDelNegocioCreado?.let { nombre ->
                    Text(
                        text  = stringResource(R.string.login_negocio_aviso_registro, nombre),
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    Spacer(Modifier.height(16.dp))
                }

                OutlinedTextField(
                    value         = viewModel.usuario,
                    onValueChange = viewModel::alCambiarUsuario,
                    label         = { Text(stringResource(R.string.login_negocio_campo_usuario)) },
                    modifier      = Modifier.fillMaxWidth(),
                    singleLine    = true,
                )
                Spacer(Modifier.height(16.dp))
                // The password uses the shared CampoContrasena component instead of
                // OutlinedTextField, and its label is passed as a plain string rather than a
                // composable.
                CampoContrasena(
                    value         = viewModel.contrasena,
                    onValueChange = viewModel::alCambiarContrasena,
                    label         = stringResource(R.string.login_negocio_campo_contrasena),
                    modifier      = Modifier.fillMaxWidth(),
                )

                MensajeError(viewModel.mensajeError)
                Spacer(Modifier.height(24.dp))

                BotonConCarga(
                    texto    = stringResource(R.string.login_negocio_boton_entrar),
                    cargando = viewModel.cargando,
                    onClick  = viewModel::iniciarSesion
                )

                Spacer(Modifier.height(24.dp))

                Row(
                    modifier              = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment     = Alignment.CenterVertically
                ) {
                    Text(stringResource(R.string.login_negocio_sin_cuenta))
                    // Navigation to registration comes straight from the caller's callback and
                    // does not go through the view model.
                    TextButton(onClick = onIrARegistro) {
                        Text(stringResource(R.string.login_negocio_boton_registro))
                    }
                }
            }
        }

        // This is drawn after the Column inside the same Box, so it sits on top of the whole form.
        // The same flag also disables the active button through BotonConCarga.
        if (viewModel.cargando) {
            // The business name shown here comes from the registration hand-off and is null when
            // the user did not arrive from registration.
            PantallaCargaConLogs(
                lineas         = viewModel.lineasCarga,
                nombreNegocio  = viewModel.usuarioDelNegocioCreado,
            )
        }
    }
}

// ── Composables de apoyo ──────────────────────────────────────────────────────

@Composable
private fun MensajeError(mensaje: String?) {
    // A null message draws nothing, not even the spacer, so the 12 dp gap appears only when there
    // is an error.
    if (mensaje == null) return
    Spacer(Modifier.height(12.dp))
    Text(text = mensaje, color = Color(0xFFDC2626), style = MaterialTheme.typography.bodyMedium)
}

@Composable
private fun BotonConCarga(texto: String, cargando: Boolean, onClick: () -> Unit) {
    // Disabling the button while cargando is true keeps onClick from firing again during a pending
    // operation.
    Button(onClick = onClick, modifier = Modifier.fillMaxWidth(), enabled = !cargando) {
        if (cargando) {
            // The spinner replaces the label while loading. Its height is fixed at 20 dp so the
            // button does not grow taller.
            CircularProgressIndicator(modifier = Modifier.height(20.dp), color = MaterialTheme.colorScheme.onPrimary)
        } else {
            Text(texto)
        }
    }
}
