package com.norrorix.app.feature.cierres_automaticos

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.norrorix.app.R
import com.norrorix.app.core.network.CierreAutomatico
import com.norrorix.app.ui.theme.FiushDanger
import com.norrorix.app.ui.theme.FiushMesaLibre
import com.norrorix.app.ui.theme.FiushNaranja

/** Columna superior del diálogo: encabezado + las tres secciones del detalle. */
@Composable
private fun DetalleContenido(
    automatico: CierreAutomatico,
    viewModel: CierresAutomaticosViewModel,
    conEvidencia: Boolean,
) {
    // The inner column's weight(1f, fill = false) lets it shrink to its content but never grow
    // past the space left. Long details scroll instead of overflowing.
    Column(
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 10.dp),
    ) {

        // Cuerpo desplazable: encabezado y secciones del detalle.
        Column(
            modifier = Modifier
                .weight(1f, fill = false)
                .verticalScroll(rememberScrollState()),
        ) {

            // === Encabezado: título del pedido y píldora de entrega automática ===
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weighting the title row keeps the close button at its full 32 dp. The one-line
                // title is cut instead.
                Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = stringResource(R.string.cie_pedido_titulo, automatico.numero),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                    )
                    Pildora(
                        text = stringResource(R.string.cie_entregado_automaticamente),
                        color = FiushNaranja,
                        modifier = Modifier.padding(start = 8.dp),
                    )
                }
                IconButton(onClick = viewModel::cerrarDetalle, modifier = Modifier.size(32.dp)) {
                    Icon(Icons.Filled.Close, contentDescription = null)
                }
            }

            // === Panel: Expediente ===
            Seccion(stringResource(R.string.cie_expediente))
            // Running row counter for the striped rows. The post-increment makes row 0 banded,
            // then 2, 4 and so on. Every row, including the optional plate row, reads and advances
            // it, so stripes stay alternating whether or not that row is shown.
            var fila = 0

            // Falls back to the dash when the close time cannot be read.
            Dato(
                stringResource(R.string.cie_col_cierre),
                leerFecha(automatico.cerradaEn)?.format(FORMATO_COMPLETO) ?: "—",
                bandeada = fila++ % 2 == 0,
            )
            // ifBlank also catches whitespace-only names, not just empty ones.
            Dato(
                stringResource(R.string.cie_restaurante),
                viewModel.negocio.ifBlank { "—" },
                bandeada = fila++ % 2 == 0,
            )
            Dato(
                stringResource(R.string.cie_cliente),
                automatico.clienteNombre ?: "—",
                bandeada = fila++ % 2 == 0,
            )
            Dato(
                stringResource(R.string.cie_telefono),
                automatico.telefono ?: "—",
                bandeada = fila++ % 2 == 0,
            )

            // El domiciliario, con su placa si la tiene.
            Dato(
                stringResource(R.string.cie_domiciliario),
                automatico.domiciliarioNombre ?: stringResource(R.string.cie_sin_asignar),
                bandeada = fila++ % 2 == 0,
            )
            // The plate row appears only when a plate exists. It then takes a counter slot, which
            // flips the banding of every row after it.
            automatico.domiciliarioPlaca?.let {
                Dato(stringResource(R.string.cie_placa), it, bandeada = fila++ % 2 == 0)
            }

            // A total of zero or less shows the dash rather than a formatted zero amount.
            Dato(
                stringResource(R.string.cie_col_total),
                if (automatico.totalPedido > 0) formatoMoneda(automatico.totalPedido) else "—",
                bandeada = fila++ % 2 == 0,
            )
            Dato(
                stringResource(R.string.cie_pago),
                automatico.pagoMetodo.ifBlank { "—" },
                bandeada = fila++ % 2 == 0,
            )
            Dato(
                stringResource(R.string.cie_duracion),
                textoDuracion(duracionMin(automatico)),
                bandeada = fila++ % 2 == 0,
            )
            // The yes/no comes from the conEvidencia parameter, the same flag that drives the
            // evidence pill below.
            Dato(
                stringResource(R.string.cie_evidencia),
                stringResource(if (conEvidencia) R.string.cie_si else R.string.cie_no),
                bandeada = fila++ % 2 == 0,
            )

            // === Panel: Motivo de cierre ===
            Seccion(stringResource(R.string.cie_motivo_cierre))
            Text(
                text = stringResource(R.string.cie_motivo_sin_confirmacion),
                modifier = Modifier.padding(horizontal = 6.dp, vertical = 4.dp),
                fontSize = 12.sp,
            )

            // === Panel: Evidencia ===
            Seccion(stringResource(R.string.cie_evidencia))
            Pildora(
                text = stringResource(
                    if (conEvidencia) R.string.cie_con_evidencia else R.string.cie_sin_evidencia
                ),
                color = if (conEvidencia) FiushMesaLibre else FiushDanger,
                modifier = Modifier.padding(horizontal = 6.dp, vertical = 4.dp),
            )

            val nota = automatico.evidenciaNota
            // Only a null note hides this line. An empty note still renders the label.
            if (nota != null) {
                Text(
                    text = stringResource(R.string.cie_nota_domiciliario, nota),
                    modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                    fontSize = 12.sp,
                )
            }

            // Foto de evidencia: sin foto, fallo, cargando o la imagen.
            val foto = viewModel.foto
            // Order matters here. With no photo at all, the text shows instead of a spinner. A
            // failure is checked before the null photo, so a failed load never leaves the spinner
            // running forever.
            when {
                !automatico.tieneFoto -> Text(
                    text = stringResource(R.string.cie_sin_foto),
                    modifier = Modifier.padding(horizontal = 6.dp, vertical = 4.dp),
                    fontSize = 12.sp,
                    color = MaterialTheme.colorScheme.secondary,
                )

                // No se pudo obtener la foto.
                viewModel.falloFoto -> Text(
                    text = stringResource(R.string.cie_foto_fallo),
                    modifier = Modifier.padding(horizontal = 6.dp, vertical = 4.dp),
                    fontSize = 12.sp,
                    color = FiushDanger,
                )

                // La foto aún no está disponible.
                foto == null -> CircularProgressIndicator(
                    modifier = Modifier.padding(6.dp).size(22.dp),
                    strokeWidth = 2.dp,
                )

                else -> Image(
                    bitmap = foto,
                    contentDescription = stringResource(R.string.cie_foto_entrega),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 6.dp)
                        .heightIn(max = 260.dp)
                        .clickable(onClick = { viewModel.ampliarFoto() }),
                    contentScale = ContentScale.Fit,
                )
            }

            // Trailing space sits inside the scroll area, so it scrolls with the content.
            Spacer(Modifier.height(6.dp))
        }
    }
}
