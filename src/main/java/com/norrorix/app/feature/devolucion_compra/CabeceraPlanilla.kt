/*
 * Renders the header item of the return sheet list. It shows a title row with the current row
 * count, then either an empty-sheet notice or the table's column header. It reads viewModel.filas
 * on every composition, so the count and the choice between notice and header follow the list's
 * current size.
 */
package com.norrorix.app.feature.devolucion_compra

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norrorix.app.R

/** Ítem de la lista: cabecera de la planilla con su contador y, si está vacía, el aviso. */
internal class CabeceraPlanilla(private val viewModel: DevolucionCompraViewModel) :
    @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // The title takes the remaining width through weight(1f), which pushes the count to the
        // right edge.
        Row(
            modifier = Modifier.padding(top = 14.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = stringResource(R.string.dc_planilla),
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.Bold,
                fontSize = 15.sp,
            )
            // The count comes from co_en_planilla filled with filas.size, so three rows fill the
            // string with 3.
            Text(
                text = stringResource(R.string.co_en_planilla, viewModel.filas.size),
                color = MaterialTheme.colorScheme.secondary,
                fontSize = 12.sp,
            )
        }
        // Exactly one of the two is shown: the empty notice when there are zero rows, otherwise
        // the column header for the rows that follow.
        if (viewModel.filas.isEmpty()) {
            Text(
                text = stringResource(R.string.co_planilla_vacia),
                modifier = Modifier.padding(vertical = 12.dp),
                color = MaterialTheme.colorScheme.secondary,
                fontSize = 13.sp,
            )
        } else {
            EncabezadoTabla()
        }
    }
}
