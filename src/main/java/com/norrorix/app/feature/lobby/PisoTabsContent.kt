/*
 * Emits one Tab per floor for use inside a TabRow. The tab whose floor id equals pisoActual.id is
 * marked selected, and a tap passes that floor's id to LobbyViewModel.seleccionarPiso. All fields
 * are fixed at construction, so the selection shown here changes only when an instance is built
 * with a different pisoActual.
 */
package com.norrorix.app.feature.lobby

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norrorix.app.core.network.Piso

/**
 * Pestañas de piso dentro del TabRow.
 */
private class PisoTabsContent(
    private val pisos: List<Piso>,
    private val pisoActual: Piso,
    private val viewModel: LobbyViewModel
) {
    @Composable
    operator fun invoke() {
        // Tabs follow the list order, which is the order the indicator's index refers to. An empty
        // list emits no tabs.
        pisos.forEach { piso ->
            val selected = piso.id == pisoActual.id
            Tab(
                selected = selected,
                onClick = { viewModel.seleccionarPiso(piso.id) },
                modifier = Modifier
                    .padding(vertical = 2.dp)
                    .clip(RoundedCornerShape(10.dp)),
                text = {
                    Text(
                        text = piso.nombre,
                        fontSize = 15.sp,
                        fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                        color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.65f),
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp)
                    )
                }
            )
        }
    }
}
