/*
 * Renders the edit sheet for one cell of a purchase row: the product name, one single-line field
 * whose value, label and keyboard type depend on the tapped cell, the row's subtotal and a close
 * button. Each keystroke calls viewModel.cambiarFila with the row's rowId and a function that
 * copies the current row with the new quantity or cost. No local state is kept, so the text shown
 * always comes back through the fila passed in. The given focus requester is attached to the
 * field, and both the keyboard Done action and the button call cerrar.
 */
package com.norrorix.app.feature.compra

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norrorix.app.R

/**
 * Contenido de la hoja modal de edición de una celda. La etiqueta, el valor y el
 * teclado salen del [campo] tocado. Tanto la acción "Done" del teclado como el botón
 * "Listo" cierran el modal.
 */
@Composable
internal fun ModalCeldaContenido(
    fila: FilaCompra,
    campo: CampoCelda,
    cerrar: () -> Unit,
    foco: FocusRequester,
    viewModel: CompraViewModel
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = fila.nombre,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2
        )
        // Quantity is shown through Cantidades.formatear using cantidadPorUnidad, while cost is
        // shown as its raw string; neither when has an else branch, so a new CampoCelda value must
        // be handled here and in onValueChange below.
        val (valor, etiqueta, tipo) = when (campo) {
            CampoCelda.CANTIDAD -> Triple(Cantidades.formatear(fila.cantidad, fila.cantidadPorUnidad), R.string.co_cantidad, KeyboardType.Number)
            CampoCelda.COSTO -> Triple(fila.costo, R.string.co_costo, KeyboardType.Decimal)
        }
        val teclado = KeyboardOptions(keyboardType = tipo, imeAction = ImeAction.Done)
        // Done only closes the sheet, since each edit has already been sent to the view model as
        // it was typed.
        val acciones = KeyboardActions(onDone = {
            cerrar()
        })
        OutlinedTextField(
            value = valor,
            onValueChange = { texto: String ->
                viewModel.cambiarFila(fila.rowId) { actual ->
                    when (campo) {
                        // The update works on actual, the row as the view model holds it at that
                        // moment, not on the captured fila, so cantidadPorUnidad is the latest
                        // value; the result of cantidadConSentido becomes cantidad.
                        CampoCelda.CANTIDAD -> actual.copy(cantidad = cantidadConSentido(texto, actual.cantidadPorUnidad))
                        // Cost is stored exactly as typed, without parsing, so it may hold an
                        // incomplete or non-numeric string.
                        CampoCelda.COSTO -> actual.copy(costo = texto)
                    }
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 10.dp)
                .focusRequester(foco),
            label = { Text(text = stringResource(etiqueta)) },
            keyboardOptions = teclado,
            keyboardActions = acciones,
            singleLine = true
        )
        Row(
            modifier = Modifier.padding(top = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = stringResource(R.string.co_subtotal),
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.secondary,
                fontSize = 13.sp
            )
            // The subtotal is read from the fila parameter, so it changes only when the caller
            // recomposes with the updated row.
            Text(
                text = moneda(fila.subtotal),
                color = MaterialTheme.colorScheme.primary,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold
            )
        }
        TextButton(
            onClick = cerrar,
            modifier = Modifier
                .align(Alignment.End)
                .padding(top = 4.dp)
        ) {
            Text(text = stringResource(R.string.co_modal_listo))
        }
    }
}
