/*
 * Renders the dialog body that edits either the quantity or the cost of one return row, selected
 * by esCantidad. It shows the row name, one single-line text field, the row subtotal formatted
 * with moneda, and a done button. Quantity edits are sent to viewModel.cambiarFila keyed by the
 * row's rowId, while cost edits go through ModalCampoCambioCosto. Both the keyboard Done action
 * and the button call onCerrar, and the focusRequester modifier on the field lets the caller move
 * focus into it through foco.
 */
package com.norrorix.app.feature.devolucion_compra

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
import com.norrorix.app.feature.compra.moneda

/**
 * Contenido del diálogo que edita costo o cantidad de una fila de la grilla.
 */
internal class ModalCampoFilaContent(
    private val fila: FilaDevolucion,
    private val esCantidad: Boolean,
    private val onCerrar: () -> Unit,
    private val foco: FocusRequester,
    private val viewModel: DevolucionCompraViewModel,
) {
    /**
     * Every value shown is read from the fila passed in at construction, which is a val. An edit
     * that updates the view model therefore only appears in the field and subtotal once the caller
     * builds this content again with the updated row.
     */
    @Composable
    operator fun invoke() {

        Column(modifier = Modifier.padding(16.dp),

            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,

            content = {
                Text(
                    text = fila.nombre,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2
                )

                val valor = if (esCantidad) fila.cantidad.toString() else fila.costo
                OutlinedTextField(
                    value = valor,
                    onValueChange = if (esCantidad) { texto ->
                        viewModel.cambiarFila(fila.rowId) { it.copy(cantidad = texto.toDoubleOrNull() ?: it.cantidad) }
                    } else ModalCampoCambioCosto(viewModel, fila),
                    modifier = Modifier.fillMaxWidth().padding(top = 10.dp).focusRequester(foco),

                    label = ModalCampoEtiqueta(esCantidad),
                    keyboardOptions = KeyboardOptions(
                        keyboardType = if (esCantidad) KeyboardType.Number else KeyboardType.Decimal,
                        imeAction = ImeAction.Done
                    ),
                    keyboardActions = KeyboardActions(onDone = { onCerrar() }),
                    singleLine = true
                )

                Row(
                    modifier = Modifier.padding(top = 8.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                    content = {
                        Text(
                            text = stringResource(id = R.string.co_subtotal),
                            modifier = Modifier.weight(1f),
                            color = MaterialTheme.colorScheme.secondary,
                            fontSize = 13.sp,
                        )
                        Text(
                            text = moneda(fila.subtotal),
                            color = MaterialTheme.colorScheme.primary,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Bold
                        )
                    })

                // Acción único modal de edición.
                TextButton(
                    onClick = onCerrar,
                    modifier = Modifier.align(Alignment.End).padding(top = 4.dp),
                    content = { Text(stringResource(R.string.co_modal_listo)) }
                )
            })
    }
}
