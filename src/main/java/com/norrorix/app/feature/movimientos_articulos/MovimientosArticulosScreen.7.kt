package com.norrorix.app.feature.movimientos_articulos

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norrorix.app.R
import com.norrorix.app.core.network.ResumenMovimientos

// Totals footer of the movements screen; shows "—" for each count while no summary is available.
@Composable
private fun Pie(movimientos: ResumenMovimientos?) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f),
    ) {
        Column {
            HorizontalDivider(
                thickness = 1.dp,
                color = MaterialTheme.colorScheme.outline.copy(alpha = 0.3f),
            )
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Unlike the other cells, the total falls back to 0 rather than "—" when there is
                // no summary. The weights 1.2, 1.0, 0.7 and 0.7 sum to 3.6, so this text gets a
                // third of the row width left after the three 8 dp gaps.
                Text(
                    text = stringResource(R.string.mov_art_total_movimientos, movimientos?.total ?: 0),
                    modifier = Modifier.weight(1.2f),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                )
                // Counts pass through formatoConteo only when a summary exists; otherwise each
                // cell shows "—".
                DatoPie(stringResource(R.string.mov_art_total_articulos), movimientos?.let { formatoConteo(it.articulos) } ?: "—", Modifier.weight(1.0f))
                DatoPie(stringResource(R.string.mov_art_total_entradas), movimientos?.let { formatoConteo(it.entradas) } ?: "—", Modifier.weight(0.7f))
                DatoPie(stringResource(R.string.mov_art_total_salidas), movimientos?.let { formatoConteo(it.salidas) } ?: "—", Modifier.weight(0.7f))
            }
        }
    }
}

// A single label/value cell of the footer.
@Composable
private fun DatoPie(etiqueta: String, valor: String, modifier: Modifier) {
    Column(modifier = modifier) {
        Text(
            text = etiqueta,
            color = MaterialTheme.colorScheme.secondary,
            fontSize = 10.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        // The value is held to one line with no ellipsis, so a long count is clipped, while the
        // label above is shortened with "…".
        Text(
            text = valor,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
        )
    }
}
