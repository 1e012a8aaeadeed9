package com.norrorix.app.feature.registro_negocio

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
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.norrorix.app.R

private val VERDE_OK = Color(0xFF16A34A)
private val ROJO_ERROR = Color(0xFFDC2626)

@Composable
fun RegistroNegocioScreen(
    onIrALogin: () -> Unit,
    onRegistroExitoso: (usuario: String) -> Unit,
    model: RegistroNegocioViewModel = viewModel()
) {
    // Registro terminado -> avisar con el usuario creado.
    val usuarioCreado = model.usuarioCreado
    // Keyed on the created user, so the callback fires once per new non-null value and is not
    // repeated by recomposition; null (registration pending) does nothing.
    LaunchedEffect(usuarioCreado) {
        usuarioCreado?.let(onRegistroExitoso)
    }

    // Hoisted here so the step-change effect below can reset the same scroll the column uses.
    val scroll = rememberScrollState()

    // Al cambiar de paso se sube el scroll al inicio del formulario.
    LaunchedEffect(model.paso) { scroll.scrollTo(0) }

    // imePadding sits on the outer Box so the soft keyboard shrinks the scroll area instead of
    // covering the fields, and the wait overlay covers the same space.
    Box(Modifier.fillMaxSize().imePadding()) {
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(scroll)
                .padding(horizontal = 20.dp, vertical = 24.dp)
        ) {
            Text(
                stringResource(R.string.registro_negocio_titulo),
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold
            )
            Text(
                stringResource(R.string.registro_negocio_subtitulo),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.secondary
            )

            Spacer(Modifier.height(16.dp))
            IndicadorDePasos(model.paso)
            Spacer(Modifier.height(20.dp))

            // Any other value of paso shows no step fields, while the error, buttons and login
            // link still render.
            when (model.paso) {
                PasoRegistro.NEGOCIO  -> PasoNegocio(model)
                PasoRegistro.UBICACION -> PasoUbicacion(model)
                PasoRegistro.CUENTA   -> PasoCuenta(model)
                else -> {}
            }

            // Mensaje de error, si lo hay.
            model.mensajeError?.let {
                Spacer(Modifier.height(12.dp))
                Text(it, color = ROJO_ERROR, style = MaterialTheme.typography.bodyMedium)
            }

            // The captcha is composed only while the model asks for it; the token and failure
            // callbacks go straight back to the model.
            if (model.pidiendoCaptcha) {
                Spacer(Modifier.height(12.dp))
                CaptchaTurnstile(
                    onToken = model::alRecibirTokenCaptcha,
                    onError = model::alFallarCaptcha
                )
            }

            Spacer(Modifier.height(20.dp))
            BotonesDelPaso(model)

            Spacer(Modifier.height(16.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center
            ) {
                Text(stringResource(R.string.registro_negocio_ya_tiene_cuenta))
                TextButton(onClick = onIrALogin) {
                    Text(stringResource(R.string.registro_negocio_iniciar_sesion))
                }
            }
            Spacer(Modifier.height(48.dp))
        }

        // Pantalla de espera mientras se crea el negocio.
        if (model.cargando) EsperaCreacion(model.negocio)
    }
}
