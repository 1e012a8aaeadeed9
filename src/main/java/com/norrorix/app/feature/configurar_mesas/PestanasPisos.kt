/*
 * Composable tab content that renders one Tab per floor in pisos and marks as selected the one
 * whose id matches pisoActual. Each tab's click goes through SeleccionarPiso, which may raise the
 * shared avisoDirty warning. Its label comes from EtiquetaPiso, so the selected state drives both
 * the tab and the text style.
 */
package com.norrorix.app.feature.configurar_mesas

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Tab
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.norrorix.app.core.network.Piso

internal class PestanasPisos(
    private val pisos: List<Piso>,
    private val pisoActual: Piso,
    private val viewModel: ConfigurarMesasViewModel,
    private val avisoDirty: MutableState<Boolean>,
    private val primary: Color,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        pisos.forEach { piso ->
            val sel = piso.id == pisoActual.id
            Tab(
                selected = sel,
                onClick = SeleccionarPiso(viewModel, piso, avisoDirty),
                modifier = Modifier.padding(vertical = 2.dp).clip(RoundedCornerShape(10.dp)),
                text = { EtiquetaPiso(piso, sel, primary)() },
            )
        }
    }
}
