/*
 * Renders a full-width outlined button as one lazy-list item that creates a new line through the
 * view model and then opens one of its cells for editing.
 */
package com.norrorix.app.feature.cotizaciones

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norrorix.app.R
import com.norrorix.app.ui.theme.fiushNaranja

internal class AgregarLineaItem(
    private val viewModel: EditorCotizacionViewModel,
    private val celdaAbierta: MutableState<Pair<Int, CampoLinea>?>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        OutlinedButton(
            onClick = {
                val (id, esServicio) = viewModel.agregarNuevo()
                celdaAbierta.value = id to (if (esServicio) CampoLinea.PRECIO else CampoLinea.DESCRIPCION)
            },
            border = BorderStroke(1.dp, fiushNaranja.copy(alpha = 0.7f)),
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp)
                .height(42.dp)
        ) { Text(stringResource(R.string.cot_agregar_linea), fontSize = 13.sp) }
    }
}
