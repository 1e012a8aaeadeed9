package com.norrorix.app.ui.components

import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import com.norrorix.app.R

/**
 * Campo de texto para contraseña con un botón de ojo para mostrar u ocultar lo tecleado.
 *
 * @param value Contenido actual del campo.
 * @param onValueChange Se invoca cuando cambia el texto del campo.
 * @param label Etiqueta que se muestra en la caja de texto.
 * @param modifier Modificador opcional (anchura, margen, etc.)
 */
@Composable
fun CampoContrasena(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier
) {
    // Estado local: indica si la contraseña se muestra en claro; cambia al tocar el botón de ojo.
    var mostrar by remember { mutableStateOf(false) }
    // Only the display changes; value and the text passed to onValueChange stay the real
    // characters in both branches.
    val transformacion = if (mostrar) {
        VisualTransformation.None   // Muestra el texto escrito.
    } else {
        PasswordVisualTransformation()  // Oculta los caracteres.
    }

    // Asks the keyboard to treat input as a password, whether or not the text is currently shown.
    val opcionesTeclado = KeyboardOptions(keyboardType = KeyboardType.Password)

    // singleLine keeps the password on one line, so Enter never inserts a newline.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        modifier = modifier,
        visualTransformation = transformacion,
        keyboardOptions = opcionesTeclado,

        // Botón dentro del campo, a la derecha.
        trailingIcon = {
            IconButton(onClick = { mostrar = !mostrar }) {
                // Icon and description name what the tap will do, so while the text is shown it
                // offers hiding, and screen readers announce that action.
                Icon(
                    painter = painterResource(
                        if (mostrar) R.drawable.ic_ojo_oculto else R.drawable.ic_ojo_visible
                    ),
                    contentDescription = stringResource(
                        if (mostrar) R.string.comun_ocultar_contrasena
                        else R.string.comun_mostrar_contrasena
                    )
                )
            }
        }
    )
}
