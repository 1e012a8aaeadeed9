package com.norrorix.app.feature.movimientos_articulos

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norrorix.app.R
import com.norrorix.app.core.network.MovimientoArticulo
import com.norrorix.app.ui.theme.fiushNaranja

/**
 * The first non-null id wins in the order sale, purchase, purchase return, so a movement carrying
 * several ids shows only the sale; with none it shows a dash.
 */
@Composable
private fun documentoTexto(articulo: MovimientoArticulo): String =
    when {
        articulo.ventaId != null ->
            stringResource(R.string.mov_art_doc_venta, articulo.ventaId)
        articulo.compraId != null ->
            stringResource(R.string.mov_art_doc_compra, articulo.compraId)
        articulo.devolucionCompraId != null ->
            stringResource(R.string.mov_art_doc_devolucion, articulo.devolucionCompraId)
        else -> "—"
    }

// ── Tabla ──────────────────────────────────────────────────────────────────

@Composable
private fun Tabla(movimientos: List<MovimientoArticulo>) {
    // Null means no detail is open; plain remember means the selection is lost when the composable
    // leaves composition.
    var seleccionado by remember { mutableStateOf<MovimientoArticulo?>(null) }

    // Encabezado de columnas
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Weights 1.6 : 0.9 : 1.1 of 3.6 give about 44%, 25% and 31% of the row width.
        Encabezado(stringResource(R.string.mov_art_col_articulo), Modifier.weight(1.6f))
        Encabezado(
            stringResource(R.string.mov_art_col_existencia),
            Modifier.weight(0.9f),
            TextAlign.End
        )
        Encabezado(
            stringResource(R.string.mov_art_col_motivo),
            Modifier.weight(1.1f).padding(start = 10.dp)
        )
    }
    // The header divider uses the primary color at 40% so it stands out from the 12% row dividers.
    HorizontalDivider(thickness = 1.dp, color = MaterialTheme.colorScheme.primary.copy(alpha = 0.4f))

    // Filas
    movimientos.forEachIndexed { idx, art ->
        val zebra = idx % 2 == 0
        // Tapping a row replaces any previous selection, so only one detail is open at a time.
        Fila(art, zebra) { seleccionado = art }
        HorizontalDivider(
            color = MaterialTheme.colorScheme.outline.copy(alpha = 0.12f)
        )
    }

    // The detail's dismiss callback clears the selection, which removes it on the next
    // recomposition.
    seleccionado?.let { art ->
        Detalle(art) { seleccionado = null }
    }
}

@Composable
private fun Encabezado(
    texto: String,
    modifier: Modifier = Modifier,
    alinear: TextAlign = TextAlign.Start
) = Text(
    texto,
    modifier,
    color = MaterialTheme.colorScheme.primary,
    fontSize = 11.sp,
    fontWeight = FontWeight.Bold,
    textAlign = alinear,
    maxLines = 1
)

@Composable
private fun EtiquetaSinCatalogo() {
    Surface(
        modifier = Modifier.padding(top = 2.dp),
        shape    = RoundedCornerShape(4.dp),
        color    = fiushNaranja.copy(alpha = 0.2f)
    ) {
        Text(
            stringResource(R.string.mov_art_no_catalog_tag),
            modifier   = Modifier.padding(horizontal = 6.dp, vertical = 1.dp),
            fontSize   = 9.sp,
            color      = fiushNaranja,
            fontWeight = FontWeight.SemiBold
        )
    }
}
