/*
 * Emits one lazy-list item holding BuscadorArticulo and, below it, either a no-lines message or
 * the table header, chosen from the view model's filas.
 */
package com.norrorix.app.feature.cotizaciones

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norrorix.app.R

internal class BuscadorYLineasItem(
    private val viewModel: EditorCotizacionViewModel
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        BuscadorArticulo(viewModel = viewModel)
        // When filas is empty only the message shows; the header appears once at least one row
        // exists, with an 8 dp gap above it.
        if (viewModel.filas.isEmpty()) {
            Text(
                text = stringResource(R.string.cot_sin_lineas),
                fontSize = 13.sp, color = MaterialTheme.colorScheme.secondary,
                modifier = Modifier.padding(vertical = 12.dp)
            )
        } else {
            Spacer(Modifier.height(8.dp))
            EncabezadoPlanilla()
        }
    }
}
