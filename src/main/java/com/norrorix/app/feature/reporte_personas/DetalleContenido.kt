/*
 * Shows a read-only detail card for one person report, built as a single composable. Data flows
 * straight from the PersonaReporte fields into labelled rows grouped under section headers. Blank
 * text fields fall back to a dash, and optional rows and sections are left out when they have
 * nothing to show. The parent supplies the edit and close callbacks; the edit button appears only
 * when the permission check passes.
 */
package com.norrorix.app.feature.reporte_personas

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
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
import com.norrorix.app.core.network.Permisos
import com.norrorix.app.core.network.PersonaReporte
import com.norrorix.app.feature.actualizar_persona.TIPOS_DOCUMENTO
import com.norrorix.app.ui.theme.fiushDanger
import com.norrorix.app.ui.theme.fiushMesaLibre

@Composable
internal fun DetalleContenido(
    reporte: PersonaReporte,
    onEditar: () -> Unit,
    onCerrar: () -> Unit,
) {
    Column(modifier = Modifier.padding(horizontal = 8.dp, vertical = 10.dp)) {
        // Weight gives this inner column the height left inside the outer column and makes it
        // scroll, so a long report does not push the card past its bounds.
        Column(modifier = Modifier.weight(1f).verticalScroll(rememberScrollState())) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The name takes all spare width here, so a long name is cut to two lines with an
            // ellipsis instead of pushing the status badge or close button off the row.
            Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                Text(reporte.nombre, fontSize = 16.sp, fontWeight = FontWeight.Bold,
                    maxLines = 2, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f))
                // One colour serves the badge twice: at 18% alpha as the background and at full
                // strength for the label text.
                val estadoColor = if (reporte.activo) fiushMesaLibre else fiushDanger
                Surface(
                    modifier = Modifier.padding(start = 8.dp),
                    color = estadoColor.copy(alpha = 0.18f),
                    shape = RoundedCornerShape(6.dp),
                ) {
                    Text(
                        if (reporte.activo) stringResource(R.string.rp_activo)
                        else stringResource(R.string.rp_inactivo),
                        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                        color = estadoColor,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
            IconButton(
                onClick = onCerrar,
                modifier = Modifier.size(32.dp),
            ) { Icon(Icons.Outlined.Close, stringResource(R.string.cerrar)) }
        }

        Seccion(stringResource(R.string.rp_datos))
        // Counter for the alternating flag passed to each Dato. Post-increment gives the first row
        // true, the second false, and so on, and skipped rows do not break the pattern. With no
        // trade name, the phone row gets fila 3 and false; with a trade name, that row takes 3 and
        // the phone row gets 4 and true.
        var fila = 0
        // A code listed in TIPOS_DOCUMENTO shows its localized label. An unknown code shows as
        // stored, and a blank one shows a dash.
        Dato(stringResource(R.string.ap_tipo_documento),
            TIPOS_DOCUMENTO.firstOrNull { it.first == reporte.tipoDocumento }
                ?.let { stringResource(it.second) } ?: reporte.tipoDocumento.ifBlank { "—" },
            fila++ % 2 == 0)
        Dato(stringResource(R.string.ap_numero_documento), reporte.nit.ifBlank { "—" }, fila++ % 2 == 0)
        Dato(stringResource(R.string.rp_col_tipo), tipoTexto(reporte.tipo), fila++ % 2 == 0)
        if (reporte.nombreComercial.isNotBlank()) {
            Dato(stringResource(R.string.rp_nombre_comercial), reporte.nombreComercial, fila++ % 2 == 0)
        }
        Dato(stringResource(R.string.rp_col_telefono), reporte.telefono.ifBlank { "—" }, fila++ % 2 == 0)
        Dato(stringResource(R.string.rp_email), reporte.email.ifBlank { "—" }, fila++ % 2 == 0)
        Dato(stringResource(R.string.rp_direccion), reporte.direccion.ifBlank { "—" }, fila++ % 2 == 0)
        Dato(stringResource(R.string.rp_col_municipio),
            reporte.municipio.takeIf { it.isNotBlank() } ?: "—", fila++ % 2 == 0)

        Seccion(stringResource(R.string.rp_rol))
        // These three rows have a fixed count, so their alternating flags are written directly as
        // true, false, true.
        Dato(stringResource(R.string.rp_rol_cliente), siNo(reporte.esCliente), true)
        Dato(stringResource(R.string.rp_rol_proveedor), siNo(reporte.esProveedor), false)
        Dato(stringResource(R.string.rp_col_credito), siNo(reporte.credito), true)

        // Fiscal codes with no entry in FISCAL are dropped. If none match, the whole section,
        // header included, is left out.
        val fiscales = reporte.fiscal.mapNotNull { FISCAL[it] }
        if (fiscales.isNotEmpty()) {
            Seccion(stringResource(R.string.rp_fiscal))
            Text(
                fiscales.map { stringResource(it) }.joinToString(", "),
                fontSize = 12.sp,
                modifier = Modifier.padding(horizontal = 6.dp),
            )
        }

        // Without the "terceros_actualizar" permission the edit button is not drawn at all, so
        // onEditar cannot be triggered from here.
        if (Permisos.puede("terceros_actualizar")) {
            OutlinedButton(
                onClick = onEditar,
                modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
            ) {
                // The icon has no content description because the button's text already labels it.
                Icon(Icons.Outlined.Edit, null)
                Text(stringResource(R.string.rp_editar))
            }
        }
        // Adds space at the bottom of the scrolling content so the last element does not touch the
        // card's bottom padding.
        Spacer(modifier = Modifier.height(6.dp))
        }
    }
}
