/*
 * Draws the sheet header inside a lazy list. It shows a bold title with a count of viewModel.filas
 * beside it, then either an empty-sheet message or the table's column header. The size and
 * emptiness of filas, read when composed, decide both the count text and which of the two follows.
 */
package com.norrorix.app.feature.compra

import androidx.compose.foundation.layout.Arrangement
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

internal class EncabezadoPlanillaItem(
    private val viewModel: CompraViewModel,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Row(
            modifier = Modifier.padding(top = 14.dp, bottom = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                stringResource(R.string.co_planilla),
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.Bold,
                fontSize = 15.sp,
                modifier = Modifier.weight(1f),
            )
            Text(
                stringResource(R.string.co_en_planilla, viewModel.filas.size),
                color = MaterialTheme.colorScheme.secondary, fontSize = 12.sp,
            )
        }
        // The message and the table header never both appear: EncabezadoTabla shows only once at
        // least one row exists.
        if (viewModel.filas.isEmpty()) {
            Text(
                stringResource(R.string.co_planilla_vacia),
                color = MaterialTheme.colorScheme.secondary,
                fontSize = 13.sp,
                modifier = Modifier.padding(vertical = 12.dp),
            )
        } else {
            EncabezadoTabla()
        }
    }
}
