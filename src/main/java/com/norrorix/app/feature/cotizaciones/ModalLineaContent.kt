/*
 * Renders the edit modal for one field of a quote row. It shows the row's description as a header,
 * the text field for the chosen field, the row's total and a close button. Each keystroke updates
 * the caller-owned text state and sends the raw text to the view model through the setter that
 * matches the field. The total is looked up by rowId in the view model's rows, not taken from the
 * snapshot passed in. The Done key on single-line fields and the close button both call onCerrar.
 */
package com.norrorix.app.feature.cotizaciones

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norrorix.app.R
import com.norrorix.app.core.moneda.Moneda

/**
 * Contenido del modal de edición de una línea (descripción, cantidad o precio).
 * El total se lee de [EditorCotizacionViewModel.filas]: la fila que recibe
 * aquí es la snapshot con la que se abrió la edición.
 */
@Composable
internal fun ModalLineaContent(
    linea: CampoLinea,
    cotizacion: FilaCotizacion,
    onCerrar: () -> Unit,
    requester: FocusRequester,
    model: EditorCotizacionViewModel,
    state: MutableState<TextFieldValue>,
) {
    Column(modifier = Modifier.padding(16.dp)) {
        // The header is skipped when editing DESCRIPCION, because the field below already shows
        // that text. A blank description falls back to a placeholder string.
        if (linea != CampoLinea.DESCRIPCION) {
            Text(
                text = cotizacion.descripcion.ifBlank { stringResource(R.string.cot_sin_descripcion) },
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // Description gets a text keyboard, while quantity and price both get a decimal keyboard.
        // This when is used as a value, so it must be exhaustive, and a new CampoLinea value needs
        // a branch here as well as in onValueChange.
        val (labelRes, tipoTeclado) = when (linea) {
            CampoLinea.DESCRIPCION -> R.string.cot_col_descripcion to KeyboardType.Text
            CampoLinea.CANTIDAD -> R.string.cot_col_cantidad to KeyboardType.Decimal
            CampoLinea.PRECIO -> R.string.cot_col_precio to KeyboardType.Decimal
        }
        // Description is multiline with ImeAction.Default, so onDone never fires for it and only
        // the button closes the modal. Quantity and price are single-line and close on Done.
        OutlinedTextField(
            value = state.value,
            onValueChange = { n ->
                state.value = n
                when (linea) {
                    // The view model receives only the raw text, which can be empty or partial
                    // while the user is typing. The selection and cursor stay in the local state.
                    CampoLinea.DESCRIPCION -> model.actualizarDescripcionLocal(cotizacion.rowId, n.text)
                    CampoLinea.CANTIDAD -> model.actualizarCantidadLocal(cotizacion.rowId, n.text)
                    CampoLinea.PRECIO -> model.actualizarPrecioLocal(cotizacion.rowId, n.text)
                }
            },
            label = { Text(stringResource(labelRes)) },
            singleLine = linea != CampoLinea.DESCRIPCION,
            keyboardOptions = KeyboardOptions(
                keyboardType = tipoTeclado,
                imeAction = if (linea == CampoLinea.DESCRIPCION) ImeAction.Default else ImeAction.Done,
            ),
            keyboardActions = KeyboardActions(onDone = { onCerrar() }),
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 10.dp)
                .heightIn(min = 56.dp)
                .focusRequester(requester),
        )
        // Total vivo: se lee la fila desde el VM y se cae al snapshot
        // `cotizacion` solo si la fila ya no existe.
        val filaLive = model.filas.find { it.rowId == cotizacion.rowId } ?: cotizacion
        // The label has weight(1f), so it takes the remaining width and pushes the formatted
        // amount to the right edge.
        Row(
            modifier = Modifier.padding(top = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = stringResource(R.string.cot_col_total),
                color = MaterialTheme.colorScheme.secondary,
                fontSize = 13.sp,
                modifier = Modifier.weight(1f),
            )
            // The amount comes from filaLive, so it follows the row as the view model holds it
            // rather than the value from when the modal opened.
            Text(
                text = Moneda.formatear(filaLive.total),
                color = MaterialTheme.colorScheme.primary,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        TextButton(onClick = onCerrar, modifier = Modifier.align(Alignment.End).padding(top = 4.dp)) {
            Text(text = stringResource(R.string.cot_cerrar_modal))
        }
    }
}
