/*
 * Renders the read-only detail of one quotation as a scrollable Compose column, from top to
 * bottom: a header with its number, a state pill and an overflow menu; action buttons; client and
 * event data; then the priced lines, totals and terms. Every action goes back through the view
 * model (PDF request, state change, opening and closing the menu), except editing, which calls the
 * onEditar callback the caller supplies. The nullable completa only works as a loading flag: while
 * it is null, the table and terms are replaced by a spinner and some client and event rows are
 * left out. Every value shown is read from cotizacion. Which actions appear depends on
 * viewModel.puedeGestionar and on the quotation's pendiente and estado fields.
 */
package com.norrorix.app.feature.cotizaciones

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norrorix.app.R
import com.norrorix.app.core.moneda.Moneda
import com.norrorix.app.core.network.Cotizacion
import com.norrorix.app.core.pdf.CotizacionPdf
import com.norrorix.app.ui.theme.FiushDanger
import com.norrorix.app.ui.theme.FiushMesaLibre

/**
 * Detalle de una cotización: encabezado con número y estado, botones de acción, datos del cliente
 * y del evento, y las líneas de la cotización en formato de tabla alineada con encabezado.
 */
internal class DetalleCotizacionContent(
    private val viewModel: CotizacionesViewModel,
    private val cotizacion: Cotizacion,
    private val completa: Cotizacion?,
    private val onEditar: () -> Unit
) {
    
    /**
     * Builds the whole detail body on each recomposition from the current view model flags and the
     * two quotation objects, so changing accionesVisibles or supplying completa redraws it.
     */
    @Composable
    fun Content() {
                    Column(Modifier.padding(horizontal = 8.dp, vertical = 10.dp)) {
                        // Within the outer column, weight with fill = false lets this scrolling
                        // column shrink to its content but never grow past the space the outer
                        // column has, so long content scrolls here instead of overflowing.
                        Column(
                            Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()),
                        ) {
                            // --- Título: N° + Estado ---
                            Row(
                                Modifier.fillMaxWidth(),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.SpaceBetween,
                            ) {
                                // Weight 1f gives the title and pill all the width the menu button
                                // leaves, keeping the button pinned to the end of the row.
                                Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                                    Text(
                                        stringResource(R.string.cot_detalle_titulo, cotizacion.numeroTexto),
                                        fontSize = 16.sp, fontWeight = FontWeight.Bold, maxLines = 1,
                                    )
                                    Box(Modifier.padding(start = 8.dp)) {
                                        // The pill's text and color both come from estadoVisible,
                                        // while the buttons and menu below test the raw estado
                                        // string.
                                        Pildora(stringResource(textoEstado(cotizacion.estadoVisible)), colorEstado(cotizacion.estadoVisible))
                                    }
                                }
                                Box {
                                    // Only asks the view model to open the menu; the DropdownMenu
                                    // below reads accionesVisibles to decide whether it is
                                    // expanded.
                                    IconButton(onClick = { viewModel.mostrarAcciones() }, Modifier.size(32.dp)) {
                                        Icon(Icons.Filled.MoreVert, stringResource(R.string.cot_acciones), Modifier.size(20.dp))
                                    }
                                    // The menu offers what the buttons below offer, under the same conditions.
                                    DropdownMenu(viewModel.accionesVisibles, { viewModel.accionesVisibles = false }) {
                                        // Same gate as the state-button row below; editing needs
                                        // only puedeGestionar, so a pending quotation can still be
                                        // edited but not accepted or rejected.
                                        val gestiona = viewModel.puedeGestionar && !cotizacion.pendiente
                                        // Each takeIf turns an entry into null when its condition
                                        // fails, and listOfNotNull drops those entries. For
                                        // example, with management rights on an accepted,
                                        // non-pending quotation, the menu holds Ver PDF, Editar
                                        // and Rechazar.
                                        listOfNotNull(
                                            R.string.cot_ver_pdf to { viewModel.pedirPdf(cotizacion) },
                                            (R.string.cot_editar to onEditar).takeIf { viewModel.puedeGestionar },
                                            (R.string.cot_aceptar to { viewModel.cambiarEstado(cotizacion, "aceptada") }).takeIf { gestiona && cotizacion.estado != "aceptada" },
                                            (R.string.cot_rechazar to { viewModel.cambiarEstado(cotizacion, "rechazada") }).takeIf { gestiona && cotizacion.estado != "rechazada" },
                                        ).forEach { (texto, accion) ->
                                            DropdownMenuItem({ Text(stringResource(texto)) }, { viewModel.accionesVisibles = false; accion() })
                                        }
                                    }
                                }
                            }
                            // --- Botones: Ver PDF y Editar ---
                            Row(
                                Modifier.fillMaxWidth().padding(top = 6.dp),
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                // Every button in these rows has weight 1f, so buttons share the
                                // row equally; when Editar is hidden, the PDF button takes the
                                // full width.
                                OutlinedButton({ viewModel.pedirPdf(cotizacion) }, modifier = Modifier.weight(1f).height(36.dp), contentPadding = PaddingValues(horizontal = 6.dp)) {
                                    Icon(Icons.Filled.PictureAsPdf, null, Modifier.size(15.dp))
                                    Spacer(Modifier.width(3.dp))
                                    Text(stringResource(R.string.cot_ver_pdf), fontSize = 10.5.sp, maxLines = 1, softWrap = false)
                                }
                                // This condition and the menu's Editar entry must stay the same so
                                // both routes offer identical actions.
                                if (viewModel.puedeGestionar) {
                                    OutlinedButton({ onEditar() }, modifier = Modifier.weight(1f).height(36.dp), contentPadding = PaddingValues(horizontal = 6.dp)) {
                                        Icon(Icons.Filled.Edit, null, Modifier.size(15.dp))
                                        Spacer(Modifier.width(3.dp))
                                        Text(stringResource(R.string.cot_editar), fontSize = 10.5.sp, maxLines = 1, softWrap = false)
                                    }
                                }
                            }
                            // Acciones de estado (solo si puede gestionar y no pendiente)
                            if (viewModel.puedeGestionar && !cotizacion.pendiente) {
                                // At most one of the two buttons is usually shown. A quotation
                                // already "aceptada" shows only Rechazar, which then fills the
                                // row; any other state shows both.
                                Row(
                                    Modifier.fillMaxWidth().padding(top = 6.dp),
                                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                                    verticalAlignment = Alignment.Top,
                                ) {
                                    if (cotizacion.estado != "aceptada") {
                                        // The new state is passed as a literal string, which must
                                        // match the values the estado checks compare against.
                                        Button({ viewModel.cambiarEstado(cotizacion, "aceptada") }, modifier = Modifier.weight(1f).height(36.dp), colors = ButtonDefaults.buttonColors(containerColor = FiushMesaLibre, contentColor = Color.Black), contentPadding = PaddingValues(horizontal = 6.dp)) {
                                            Icon(Icons.Filled.CheckCircle, null, Modifier.size(15.dp))
                                            Spacer(Modifier.width(3.dp))
                                            Text(stringResource(R.string.cot_aceptar), fontSize = 10.5.sp, maxLines = 1, softWrap = false)
                                        }
                                    }
                                    if (cotizacion.estado != "rechazada") {
                                        // The red border and icon tint use a 0.6 alpha border so
                                        // the reject action reads as destructive without being a
                                        // filled button.
                                        OutlinedButton({ viewModel.cambiarEstado(cotizacion, "rechazada") }, modifier = Modifier.weight(1f).height(36.dp), border = BorderStroke(1.dp, FiushDanger.copy(alpha = 0.6f)), contentPadding = PaddingValues(horizontal = 6.dp)) {
                                            Icon(Icons.Filled.Cancel, null, Modifier.size(15.dp), tint = FiushDanger)
                                            Spacer(Modifier.width(3.dp))
                                            Text(stringResource(R.string.cot_rechazar), fontSize = 10.5.sp, maxLines = 1, softWrap = false)
                                        }
                                    }
                                }
                            }
                            // --- Cliente ---
                            Seccion(stringResource(R.string.cot_sec_cliente))
                            // Blank text fields show a dash; esPar alternates from row to row
                            // within each section.
                            Dato(stringResource(R.string.cot_cliente_nombre_corto), cotizacion.clienteNombre.ifBlank { "—" }, esPar = true)
                            Dato(stringResource(R.string.cot_cliente_telefono), cotizacion.clienteTelefono.ifBlank { "—" }, esPar = false)
                            if (completa != null) {
                                // The document row is shown only once completa has loaded, though
                                // the value itself is read from cotizacion.
                                Dato(stringResource(R.string.cot_cliente_documento), cotizacion.clienteDocumento.ifBlank { "—" }, esPar = true)
                            }
                            // --- Evento ---
                            Seccion(stringResource(R.string.cot_sec_evento))
                            Dato(stringResource(R.string.cot_evento_tipo), cotizacion.eventoNombre.ifBlank { "—" }, esPar = true)
                            // eventoFecha is nullable, so a missing date shows a dash instead of
                            // calling CotizacionPdf.fecha.
                            Dato(stringResource(R.string.cot_evento_fecha), cotizacion.eventoFecha?.let { CotizacionPdf.fecha(it) } ?: "—", esPar = false)
                            if (completa != null) {
                                // Like the client document, the place row appears only after
                                // loading, which shifts the position of the next row.
                                Dato(stringResource(R.string.cot_evento_lugar), cotizacion.eventoLugar.ifBlank { "—" }, esPar = true)
                            }
                            // esPar is derived to keep the alternation unbroken. Without completa,
                            // personas follows fecha (false), so it gets true; with completa, it
                            // follows lugar (true), so it gets false.
                            Dato(stringResource(R.string.cot_evento_personas), cotizacion.eventoPersonas?.toString() ?: "—", completa == null)
                            Seccion(stringResource(R.string.cot_sec_detalle))
                            // While the full quotation is still null, a small spinner stands in
                            // for everything from the lines table to the end.
                            if (completa == null) {
                                CircularProgressIndicator(Modifier.padding(8.dp).size(22.dp), strokeWidth = 2.dp)
                            } else {
                                Row(
                                    Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 4.dp),
                                    verticalAlignment = Alignment.Top,
                                ) {
                                    // The fixed widths 40, 78 and 84 dp here must match the cell
                                    // widths in each line row below, or the columns stop lining
                                    // up.
                                    Encabezado(stringResource(R.string.cot_col_descripcion), Modifier.weight(1f))
                                    Encabezado(stringResource(R.string.cot_col_cant), Modifier.width(40.dp), TextAlign.End)
                                    Encabezado(stringResource(R.string.cot_col_precio), Modifier.width(78.dp), TextAlign.End)
                                    Encabezado(stringResource(R.string.cot_col_total), Modifier.width(84.dp), TextAlign.End)
                                }
                                // A stronger, primary-colored divider separates the header from
                                // the lines; the faint dividers between lines use outline at 0.12
                                // alpha.
                                HorizontalDivider(thickness = 1.dp, color = MaterialTheme.colorScheme.primary.copy(alpha = 0.4f))
                                // Even indexes get a light surfaceVariant tint and odd ones stay
                                // transparent, so the first line is always tinted. An empty lines
                                // list shows only the header followed by the totals.
                                cotizacion.lineas.forEachIndexed { index, linea ->
                                    val bg = if (index % 2 == 0) MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.25f) else Color.Transparent
                                    Row(
                                        Modifier.fillMaxWidth().background(bg).padding(horizontal = 6.dp, vertical = 4.dp),
                                        verticalAlignment = Alignment.Top,
                                    ) {
                                        // The description takes the remaining width and may wrap
                                        // over several lines, while price and total are held to
                                        // one line.
                                        Text(linea.descripcion, Modifier.weight(1f).padding(end = 4.dp), fontSize = 12.sp)
                                        // Quantity is formatted by the same helper the PDF uses,
                                        // so screen and document show it alike.
                                        Text(CotizacionPdf.cantidad(linea.cantidad), Modifier.width(40.dp), fontSize = 12.sp, textAlign = TextAlign.End)
                                        Text(Moneda.formatear(linea.precio), Modifier.width(78.dp), fontSize = 12.sp, textAlign = TextAlign.End, maxLines = 1)
                                        Text(Moneda.formatear(linea.total), Modifier.width(84.dp), fontSize = 12.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.End, maxLines = 1)
                                    }
                                    HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.12f))
                                }
                                // Subtotal and total are shown as stored on the quotation, not
                                // summed from the lines here.
                                FilaTotal(stringResource(R.string.cot_subtotal), Moneda.formatear(cotizacion.subtotal))
                                // The discount row appears only for a positive discount and passes
                                // the value negated, so 150.0 reaches Moneda.formatear as -150.0;
                                // a zero or negative discount shows no row.
                                if (cotizacion.descuento > 0.0) FilaTotal(stringResource(R.string.cot_descuento), Moneda.formatear(-cotizacion.descuento))
                                FilaTotal(stringResource(R.string.cot_total), Moneda.formatear(cotizacion.total), negrita = true)
                                // --- Condiciones ---
                                Seccion(stringResource(R.string.cot_sec_condiciones))
                                // CotizacionPdf.fecha is called directly on emitidaEl and venceEl,
                                // and a blank result is shown as a dash.
                                Dato(stringResource(R.string.cot_emitida), CotizacionPdf.fecha(cotizacion.emitidaEl).ifBlank { "—" }, esPar = true)
                                Dato(stringResource(R.string.cot_vence), CotizacionPdf.fecha(cotizacion.venceEl).ifBlank { "—" }, esPar = false)
                                // validezDias is printed as a raw number with no dash fallback.
                                Dato(stringResource(R.string.cot_validez), cotizacion.validezDias.toString(), esPar = true)
                                // A null usuario shows a dash; an empty string would be shown as
                                // is.
                                Dato(stringResource(R.string.cot_registro), cotizacion.usuario ?: "—", esPar = false)
                                // Notes are shown only when they contain non-whitespace text, and
                                // they are not labelled as a row.
                                if (cotizacion.notas.isNotBlank()) {
                                    Text(cotizacion.notas, Modifier.padding(horizontal = 6.dp, vertical = 6.dp), fontSize = 12.sp)
                                }
                            }
                            // Bottom spacing keeps the last row from sitting flush against the end
                            // of the scroll area.
                            Spacer(Modifier.height(6.dp))
                        }
                    }
    }
}
