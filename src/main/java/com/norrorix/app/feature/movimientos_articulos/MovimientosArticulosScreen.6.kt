package com.norrorix.app.feature.movimientos_articulos

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norrorix.app.core.network.MovimientoArticulo

// Chip con el texto del motivo del movimiento, sobre un fondo tenue del color primario.
@Composable
fun ChipMotivo(motivo: String) {
    Surface(
        shape = RoundedCornerShape(10.dp),
        color = MaterialTheme.colorScheme.primary.copy(alpha = 0.12f),
    ) {
        // One line with ellipsis, so a long reason never makes the row taller.
        Text(
            text = motivoTexto(motivo),
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
            color = MaterialTheme.colorScheme.primary,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

@Composable
private fun Fila(articulo: MovimientoArticulo, esPar: Boolean, onClick: () -> Unit) {
    // Every row where esPar is true gets the faint stripe. The caller decides the parity.
    val fondo = if (esPar) {
        MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.25f)
    } else {
        Color.Transparent
    }

    // Background and clickable come before padding, so the stripe and the tap area cover the
    // padded edges too. Weights 1.6, 0.9 and 1.1 split the width out of 3.6, so the name gets
    // about 44%.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(fondo)
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 9.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Nombre del artículo (hasta dos líneas); si falta, se muestra la etiqueta
        // de sin catálogo debajo.
        Column(
            modifier = Modifier
                .weight(1.6f)
                .padding(end = 4.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // ifBlank also catches whitespace-only names, so the column never renders empty.
            Text(
                text = articulo.articuloNombre.ifBlank { "—" },
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
            // The check is the same as for the dash above, so a blank name shows both the dash and
            // the no-catalogue label.
            if (articulo.articuloNombre.isBlank()) EtiquetaSinCatalogo()
        }
        // Existencia después del movimiento
        Text(
            text = existenciaTexto(articulo, articulo.existenciaDespues),
            modifier = Modifier.weight(0.9f),
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.End,
            maxLines = 1,
        )
        // Motivo — última columna
        Box(
            modifier = Modifier
                .weight(1.1f)
                .padding(start = 10.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            ChipMotivo(articulo.motivo)
        }
    }
}
