package com.norrorix.app.feature.registro_negocio

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norrorix.app.R

@Composable
private fun EstadoDelUsuario(model: RegistroNegocioViewModel) {
    // Binding the state to eu lets the Tomado branch read its sugerencia. Vacio and any state not
    // listed here render nothing.
    when (val eu = model.estadoUsuario) {
        is EstadoUsuario.Vacio -> {}
        is EstadoUsuario.Comprobando -> Text(
            stringResource(R.string.registro_usuario_comprobando),
            color = MaterialTheme.colorScheme.secondary, fontSize = 11.sp,
        )
        is EstadoUsuario.Disponible -> Text(
            stringResource(R.string.registro_usuario_disponible),
            color = VERDE_OK, fontSize = 11.sp,
        )
        is EstadoUsuario.Tomado -> Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                stringResource(R.string.registro_usuario_tomado),
                color = ROJO_ERROR, fontSize = 11.sp,
            )
            // The button appears only when a suggestion exists. Tapping it hands that exact value
            // to usarSugerencia.
            eu.sugerencia?.let { sugerencia ->
                TextButton(onClick = { model.usarSugerencia(sugerencia) }) {
                    Text(
                        stringResource(R.string.registro_usuario_usar_sugerencia, sugerencia),
                        fontSize = 11.sp,
                    )
                }
            }
        }
        is EstadoUsuario.NoSePudo -> Text(
            stringResource(R.string.registro_usuario_sin_respuesta),
            color = MaterialTheme.colorScheme.secondary, fontSize = 11.sp,
        )
        else -> {}
    }
}

@Composable
private fun ReglasDeContrasena(contrasena: ReglasContrasena) {
    // Rules are shown in this list's order. Each pair holds a label resource and whether the
    // password currently meets that rule.
    val reglas = listOf(
        R.string.registro_regla_largo to contrasena.largo,
        R.string.registro_regla_minuscula to contrasena.minuscula,
        R.string.registro_regla_mayuscula to contrasena.mayuscula,
        R.string.registro_regla_numero to contrasena.numero,
        R.string.registro_regla_simbolo to contrasena.simbolo,
        R.string.registro_regla_sin_espacios to contrasena.sinEspacios,
    )
    Column(modifier = Modifier.padding(top = 6.dp)) {
        reglas.forEach { (etiqueta, correcta) ->
            val icono = if (correcta) "✓ " else "• "
            Text(
                text = icono + stringResource(etiqueta),
                color = if (correcta) VERDE_OK
                else MaterialTheme.colorScheme.secondary,
                fontSize = 11.sp,
            )
        }
    }
}

private val VERDE_OK = Color(0xFF16A34A)
private val ROJO_ERROR = Color(0xFFDC2626)
