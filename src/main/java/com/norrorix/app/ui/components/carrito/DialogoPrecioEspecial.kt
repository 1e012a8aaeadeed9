package com.norrorix.app.ui.components.carrito

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.norrorix.app.core.moneda.Moneda
import com.norrorix.app.R

/**
 * Diálogo para fijar un precio especial a una línea del carrito. Pide el
 * importe de la venta, con el precio actual ya preseleccionado.
 *
 * @param precioUnitarioBase precio normal del artículo, en la moneda base.
 * @param onGuardar devuelve el nuevo precio unitario **en la moneda base** (ya convertido).
 */
@Composable
fun DialogoPrecioEspecial(
    nombreArticulo: String,
    precioUnitarioBase: Double,
    onCerrar: () -> Unit,
    onGuardar: (Double) -> Unit,
) {
    // El precio que se propone ya está en la moneda de visualización y con el
    // número pre-seleccionado: el cajero solo tipea encima.
    var texto by remember {
        // Computed once, since remember has no key: if precioUnitarioBase changes while the dialog
        // is open, the field keeps the first value. Selecting the whole number lets the first
        // keystroke replace it.
        val precio = Moneda.numeroPlano(Moneda.aDestino(precioUnitarioBase))
        mutableStateOf(TextFieldValue(precio, TextRange(0, precio.length)))
    }
    var error by remember { mutableStateOf<String?>(null) }
    // Recomputed on every recomposition from the current text, so it follows each edit. It
    // disables Save, but the keyboard's Done action does not check it.
    val vacio = texto.text.isBlank()
    // Read here because stringResource needs a composable scope, and confirmar() also runs from
    // the keyboard callback, which has none.
    val avisoVacio = stringResource(R.string.precio_especial_vacio)

    fun confirmar() {
        // Needed because Done can call this while Save is disabled. Blank input shows the warning
        // and never reaches onGuardar.
        if (vacio) { error = avisoVacio; return }
        // Tipeado en la moneda de visualización → siempre se guarda en la moneda base.
        val valorBs = Moneda.aBase(Moneda.leerNumero(texto.text))
        onGuardar(valorBs)
    }

    // Remembered so the same requester stays attached to the field across recompositions.
    val requester = remember { FocusRequester() }
    AlertDialog(
        onDismissRequest = onCerrar,
        titleContentColor = MaterialTheme.colorScheme.onBackground,
        tonalElevation = 6.dp,
        title = { Text(stringResource(R.string.precio_especial_titulo, nombreArticulo), fontSize = 16.sp) },
        text = {
            Column {
                // Only the text is filtered; the selection and cursor from the keyboard event are
                // kept. Any edit clears the previous error.
                OutlinedTextField(
                    value = texto,
                    onValueChange = {
                        texto = it.copy(text = Moneda.filtrarEntrada(it.text))
                        error = null
                    },
                    singleLine = true,
                    textStyle = LocalTextStyle.current.copy(fontSize = 15.sp),
                    leadingIcon = { Text(stringResource(R.string.precio_especial_moneda), fontSize = 13.sp) },
                    supportingText = {
                        Text(
                            error ?: stringResource(R.string.precio_especial_ayuda),
                            fontSize = 11.sp,
                        )
                    },
                    isError = error != null,
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Decimal,
                        imeAction = ImeAction.Done,
                    ),
                    keyboardActions = KeyboardActions(onDone = { confirmar() }),
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(requester),
                )
                // Keyed on Unit, so focus is requested once, when the dialog first appears, not on
                // every recomposition. It runs inside the dialog's content, once the field is there.
                LaunchedEffect(Unit) { requester.requestFocus() }
            }
        },
        confirmButton = {
            TextButton(onClick = { confirmar() }, enabled = !vacio) { Text(stringResource(R.string.accion_guardar)) }
        },
        dismissButton = {
            TextButton(onClick = onCerrar) { Text(stringResource(R.string.accion_cancelar)) }
        },
    )
}
