/*
 * A Compose dialog lets the user edit an item's quantity as text, starting from
 * Cantidades.formatear applied to the current quantity and cantidadPorUnidad. Every edit is parsed
 * by Cantidades.leer: a non-null result goes straight to onValida, while null sets the invalida
 * flag that drives the field's error state. Outside tap, back, keyboard Done and the button all
 * run the shared cerrar lambda, which may show a toast before calling onCerrar. The subtotal
 * string is only displayed, and this composable never updates it itself.
 */
package com.norrorix.app.feature.compra

import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.norrorix.app.R

/**
 * Modal para editar la cantidad de un ítem. ml/gramos leen decimales; cada valor
 * válido se aplica al escribirlo, y al cerrar con un valor inválido muestra el aviso.
 */
@Composable
fun ModalCantidad(
    nombre: String,
    cantidad: Double,
    unidad: String,
    cantidadPorUnidad: Double,
    subtotal: String,
    onValida: (Double) -> Unit,
    onCerrar: () -> Unit,
) {
    val context = LocalContext.current
    val pista = Cantidades.porPeso(unidad)
    // The unit is trimmed and uppercased before comparing, so " ml" and "Ml" both count as ml. Any
    // other unit gets the gram message and hint.
    val esMl = unidad.trim().uppercase() == "ML"

    // Because remember has no key, texto keeps what the user typed across recompositions, even
    // when the caller passes a new cantidad after onValida.
    var texto by remember { mutableStateOf(Cantidades.formatear(cantidad, cantidadPorUnidad)) }
    // Starts false, so closing before typing anything never warns.
    var invalida by remember { mutableStateOf(false) }

    // Al cerrar (tocar afuera, back o botón): si lo escrito era inválido, aviso.
    val cerrar = {
        if (invalida && pista) {
            // The toast needs both invalida and pista. For other units, an invalid text closes
            // silently, and the last value already sent through onValida stays applied.
            val res = if (esMl) {
                R.string.co_cantidad_invalida_ml
            } else {
                R.string.co_cantidad_invalida_gr
            }
            // The message resource receives nombre as its format argument.
            Toast.makeText(context, context.getString(res, nombre), Toast.LENGTH_LONG).show()
        }
        onCerrar()
    }

    // Pide el foco del campo al abrir el modal.
    val foco = remember { FocusRequester() }
    // LaunchedEffect(Unit) runs once while the dialog stays in composition. runCatching swallows
    // any exception from requestFocus, so the dialog then opens without focus instead of crashing.
    LaunchedEffect(Unit) { runCatching { foco.requestFocus() } }

    // onDismissRequest covers outside taps and the back button, so those paths warn exactly like
    // the Done key and the close button.
    Dialog(onDismissRequest = cerrar) {
        Surface(shape = RoundedCornerShape(16.dp), tonalElevation = 6.dp) {
            Column(Modifier.padding(16.dp)) {
                Text(nombre, fontWeight = FontWeight.Bold, fontSize = 15.sp,
                    maxLines = 2, overflow = TextOverflow.Ellipsis)
                OutlinedTextField(
                    value = texto,
                    onValueChange = { v ->
                        texto = v
                        val d = Cantidades.leer(v, unidad, cantidadPorUnidad)
                        invalida = d == null
                        if (d != null) onValida(d)
                    },
                    label = { Text(stringResource(R.string.co_cantidad)) },
                    singleLine = true,
                    // ítems: teclado numérico; ml/gramos: decimal.
                    keyboardOptions = KeyboardOptions(
                        keyboardType = if (pista) KeyboardType.Decimal else KeyboardType.Number,
                        imeAction = ImeAction.Done,
                    ),
                    keyboardActions = KeyboardActions(onDone = { cerrar() }),
                    isError = invalida,
                    supportingText = if (pista) {
                        {
                            Text(
                                stringResource(
                                    if (esMl) R.string.co_cantidad_pista_ml
                                    else R.string.co_cantidad_pista_gr
                                ),
                                fontSize = 11.sp,
                            )
                        }
                    } else null,
                    modifier = Modifier.fillMaxWidth().padding(top = 10.dp).focusRequester(foco),
                )
                // weight(1f) on the label takes the free width, pushing the subtotal value to the
                // right edge.
                Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.co_subtotal), color = MaterialTheme.colorScheme.secondary,
                        fontSize = 13.sp, modifier = Modifier.weight(1f))
                    Text(subtotal, fontWeight = FontWeight.Bold,
                        color = MaterialTheme.colorScheme.primary, fontSize = 15.sp)
                }
                // align(Alignment.End) places only this button at the Column's end, leaving the
                // other children left-aligned.
                TextButton(onClick = cerrar, modifier = Modifier.align(Alignment.End).padding(top = 4.dp)) {
                    Text(stringResource(R.string.co_cerrar))
                }
            }
        }
    }
}
