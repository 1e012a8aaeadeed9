/*
 * Shows a gear icon button that opens a large dialog of menu options grouped into collapsible
 * sections. On each composition, a fixed catalog of items is built from string resources. Items
 * are kept only when Permisos allows their event and module. Items are then narrowed by an
 * accent-insensitive search typed at the top. The remaining sections are drawn by SeccionAcordeon.
 * Picking an item or logging out first closes the dialog, then calls the caller's callback. Items
 * are passed on as their tag and label, and three catalog items have no tag, so the caller can
 * receive a null tag.
 */
package com.norrorix.app.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.norrorix.app.R
import com.norrorix.app.core.network.Permisos
import java.text.Normalizer

/** Ítem del menú. [evento] null ⇒ no requiere permiso. */
data class ItemOpciones(
    val etiqueta: String,
    val evento: String?,
    /** Módulo que habilita este ítem. null ⇒ no depende de módulo. */
    val modulo: String? = null,
    /** Identificador que se entrega al seleccionar el ítem. */
    val tag: String? = null,
)

/** Agrupa temáticamente los ítems del menú Opciones. */
data class SeccionOpciones(val titulo: String, val items: List<ItemOpciones>)

/**
 * Catálogo de opciones agrupado. Cada ítem se filtra contra los eventos y
 * módulos del usuario en vivo.
 */
@Composable
private fun catalogoOpciones(): List<SeccionOpciones> = listOf(
    SeccionOpciones(stringResource(R.string.opciones_sec_reportes), listOf(
        ItemOpciones(stringResource(R.string.opciones_reporte_ventas), "reporte_ventas_ver", null, "reporte_ventas"),
        ItemOpciones(stringResource(R.string.opciones_reporte_caja), "reporte_caja_ver", "reporte_caja", "reporte_caja"),
        ItemOpciones(stringResource(R.string.opciones_reporte_cxc), "cuentas_por_cobrar_ver", "cuentas_por_cobrar", "cuentas_por_cobrar"),
        ItemOpciones(stringResource(R.string.opciones_reporte_cxp), "cuentas_por_pagar_ver", "cuentas_por_pagar", "cuentas_por_pagar"),
        ItemOpciones(stringResource(R.string.opciones_reporte_devoluciones), "compras_devolver", "compras", "reporte_devoluciones"),
        ItemOpciones(stringResource(R.string.opciones_reporte_compras), "compras_ver", "compras", "reporte_compras"),
        ItemOpciones(stringResource(R.string.opciones_reporte_inventario), "articulos_ver", null, "reporte_inventario"),
        ItemOpciones(stringResource(R.string.opciones_reporte_venta_articulos), "reporte_venta_articulos_ver", "reporte_venta_articulos", "reporte_venta_articulos"),
        ItemOpciones(stringResource(R.string.opciones_reporte_personas), "terceros_ver", null, "reporte_personas"),
    )),
    SeccionOpciones(stringResource(R.string.opciones_sec_compras), listOf(
        ItemOpciones(stringResource(R.string.opciones_compra), "compras_registrar", "compras", "compra"),
        ItemOpciones(stringResource(R.string.opciones_devolucion_compra), "compras_devolver", "compras", "devolucion_compra"),
        ItemOpciones(stringResource(R.string.opciones_movimientos_articulos), "reporte_movimientos_ver", "movimientos_articulos", "movimientos_articulos"),
        ItemOpciones(stringResource(R.string.opciones_crear_articulos), "articulos_crear", null, "crear_articulos"),
        ItemOpciones(stringResource(R.string.opciones_actualizar_articulo), "articulos_actualizar", null, "actualizar_articulo"),
        ItemOpciones(stringResource(R.string.opciones_crear_recetas), "articulos_actualizar", "crear_recetas", "crear_recetas"),
    )),
    SeccionOpciones(stringResource(R.string.opciones_sec_personas), listOf(
        ItemOpciones(stringResource(R.string.opciones_registrar_persona), "terceros_crear", null, "registrar_persona"),
        ItemOpciones(stringResource(R.string.opciones_actualizar_persona), "terceros_actualizar", null, "actualizar_persona"),
    )),
    SeccionOpciones(stringResource(R.string.opciones_sec_configuracion), listOf(
        ItemOpciones(stringResource(R.string.opciones_configuraciones), "configuracion_ver", null, "configuraciones"),
        ItemOpciones(stringResource(R.string.opciones_configurar_impresiones), "impresion_configurar", null),
        ItemOpciones(stringResource(R.string.opciones_configurar_mesas), "mesas_administrar", "configurar_mesas", "configurar_mesas"),
        ItemOpciones(stringResource(R.string.opciones_roles_eventos), "roles_gestionar", null, "roles_eventos"),
        ItemOpciones(stringResource(R.string.opciones_botones_rapidos), "botones_rapidos_configurar", "botones_rapidos"),
        ItemOpciones(stringResource(R.string.opciones_valor_domicilio), "configuracion_editar", "domicilios"),
    )),
    SeccionOpciones(stringResource(R.string.opciones_sec_ventas), listOf(
        ItemOpciones(stringResource(R.string.opciones_turnos_caja), "turnos_ver", null, "turnos_caja"),
        ItemOpciones(stringResource(R.string.opciones_comandas_digitales), "comandas_ver", "comandas_digitales", "comandas_digitales"),
        ItemOpciones(stringResource(R.string.opciones_cierres_automaticos), "configuracion_ver", "domicilios", "cierres_automaticos"),
        ItemOpciones(stringResource(R.string.opciones_flujo_ventas), "reporte_flujo_ventas_ver", "reporte_flujo_ventas", "flujo_ventas"),
        ItemOpciones(stringResource(R.string.opciones_cotizaciones), "cotizaciones_ver", "cotizaciones", "cotizaciones"),
        ItemOpciones(stringResource(R.string.opciones_gastos), "gastos_ver", "gastos", "gastos"),
    )),
)

/** Visibilidad por permiso + módulo. */
private fun visible(item: ItemOpciones): Boolean =
    (item.evento == null || Permisos.puede(item.evento)) &&
        (item.modulo == null || Permisos.tieneModulo(item.modulo))

/** Botón + diálogo de opciones. */
@Composable
fun BotonMenuOpciones(
    onSeleccionarItem: (tag: String?, etiqueta: String) -> Unit,
    onCerrarSesion: () -> Unit,
) {
    // Whether the dialog is shown. The dialog is only in the composition while this is true, so
    // its remembered search text and open section are dropped on close and start empty each time
    // it reopens.
    var abierto by remember { mutableStateOf(false) }

    // Opening only sets the flag. Closing happens through the callbacks passed to the dialog
    // below, or when the user dismisses the dialog.
    IconButton(onClick = { abierto = true }) {
        // The content description is a fixed literal, not a string resource.
        androidx.compose.material3.Icon(
            painter = androidx.compose.ui.res.painterResource(
                com.norrorix.app.R.drawable.ic_engrane_opciones,
            ),
            contentDescription = "Opciones",
            tint = MaterialTheme.colorScheme.onSurface,
            modifier = Modifier.size(22.dp),
        )
    }

    // Both wrapped callbacks clear the flag before forwarding. The dialog is therefore removed on
    // the next recomposition, whatever the outer callback does, and the caller never has to close
    // it.
    if (abierto) {
        DialogMenuOpciones(
            onCerrar = { abierto = false },

            onSeleccionarItem = { tag, etiqueta ->
                abierto = false
                onSeleccionarItem(tag, etiqueta)
            },
            onCerrarSesion = {
                abierto = false
                onCerrarSesion()
            },
        )
    }
}

/** Quita tildes y pasa a minúsculas para comparar textos en la búsqueda. */
private fun normalizarTexto(texto: String): String =
    Normalizer.normalize(texto, Normalizer.Form.NFD)
        .replace(Regex("\\p{InCombiningDiacriticalMarks}+"), "")
        .lowercase()

/**
 * Contenido del diálogo: buscador + secciones en acordeón (colapsadas por
 * defecto) + footer. Al buscar se expanden las secciones.
 */
@Composable
private fun DialogMenuOpciones(
    onCerrar: () -> Unit,
    onSeleccionarItem: (tag: String?, etiqueta: String) -> Unit,
    onCerrarSesion: () -> Unit,
) {
    // Raw search text as typed. It is trimmed and normalized only when filtering, so the field
    // shows exactly what the user entered.
    var textoBusqueda by remember { mutableStateOf("") }

    // Secciones con al menos un ítem visible, tras aplicar permisos.
    val seccionesVisibles = catalogoOpciones().mapNotNull { seccion ->
        val soloVisibles = seccion.items.filter { visible(it) }
        // A section whose items are all hidden by permissions or modules is dropped completely. A
        // header with a zero count is never shown, and the search below only sees items the user
        // may open. For example, without both terceros_crear and terceros_actualizar, the persons
        // section disappears.
        if (soloVisibles.isEmpty()) null else seccion.copy(items = soloVisibles)
    }

    // Búsqueda sin tildes. Si coincide con un título de sección, incluye todos sus ítems.
    val busquedaNormalizada = normalizarTexto(textoBusqueda.trim())
    // An empty query after trimming and normalizing returns the visible sections unchanged. A
    // query of only spaces counts as empty. Otherwise the query is matched as a substring,
    // ignoring case and accents. For example, a typed " Árbol " becomes "arbol", and it matches a
    // label whose normalized form contains "arbol".
    val seccionesFiltradas =
        if (busquedaNormalizada.isEmpty()) seccionesVisibles
        else seccionesVisibles.mapNotNull { seccion ->
            val coincideSeccion = normalizarTexto(seccion.titulo).contains(busquedaNormalizada)
            // When the section title matches, the predicate is true for every item, so all of that
            // section's visible items are kept. Otherwise each label is tested on its own.
            val itemsFiltrados = seccion.items.filter {
                coincideSeccion || normalizarTexto(it.etiqueta).contains(busquedaNormalizada)
            }
            // Sections with no matching items are removed. If nothing matches, the scrolling area
            // stays empty and no message is shown.
            if (itemsFiltrados.isEmpty()) null else seccion.copy(items = itemsFiltrados)
        }

    // Todas colapsadas por defecto; una sola abierta a la vez.
    var seccionAbierta by remember { mutableStateOf<String?>(null) }

    // Turning off the platform default width lets the Surface below size itself as 92% of the
    // window width and 85% of its height. Tapping outside or pressing back calls onCerrar, the
    // same as the footer's close button.
    Dialog(onDismissRequest = onCerrar, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(
            modifier = Modifier
                .fillMaxWidth(0.92f)
                .fillMaxHeight(0.85f)
                .padding(vertical = 16.dp),
            shape = RoundedCornerShape(16.dp),
            color = MaterialTheme.colorScheme.surface,
            border = BorderStroke(1.5.dp, Color(0xFFE26A2C).copy(alpha = 0.85f)),
        ) {
            // Buscador fijo arriba, acordeón scrolleable en medio y footer abajo.
            Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
                // Every keystroke updates the state. The recomposition that follows rebuilds the
                // catalog and reruns both filters, so the results follow the text live.
                OutlinedTextField(
                    value = textoBusqueda,
                    onValueChange = { textoBusqueda = it },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    placeholder = { Text("Buscar") },
                )
                Spacer(Modifier.height(12.dp))
                // A weight of 1 gives this column all the height left between the search field and
                // the footer, so the footer stays visible while the sections scroll. This is a
                // plain scrolling Column, so every filtered section and its open items are
                // composed at once, not lazily.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // A non-empty search forces every section open and overrides seccionAbierta
                    // without changing it. After the search is cleared, the section opened earlier
                    // shows again. Tapping a header during a search still toggles seccionAbierta,
                    // but the change only shows once the search is cleared. The open section is
                    // matched by title, so two sections with the same title would open and close
                    // together.
                    seccionesFiltradas.forEach { seccion ->
                        SeccionAcordeon(
                            seccion = seccion,
                            abierta = busquedaNormalizada.isNotEmpty() || seccionAbierta == seccion.titulo,
                            onToggle = {
                                seccionAbierta = if (seccionAbierta == seccion.titulo) null else seccion.titulo
                            },
                            onSeleccionarItem = onSeleccionarItem,
                        )
                    }
                }
                // Footer row, placed after the weighted column so it stays pinned to the bottom of
                // the dialog.
                Row(
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // onCerrarSesion is the wrapper from BotonMenuOpciones, which closes the
                    // dialog before signing out.
                    TextButton(onClick = onCerrarSesion) { Text("Cerrar sesión") }
                    // Closes without a selection. No search or section state survives, because the
                    // dialog leaves the composition.
                    TextButton(onClick = onCerrar) { Text("Cerrar") }
                }
            }
        }
    }
}

/**
 * Una sección del acordeón: encabezado clicable (chevron ▸/▾, título, conteo) y
 * sus ítems debajo. El contenedor crece con su contenido; la columna exterior scrollea.
 */
@Composable
internal fun SeccionAcordeon(
    seccion: SeccionOpciones,
    abierta: Boolean,
    onToggle: () -> Unit,
    onSeleccionarItem: (tag: String?, etiqueta: String) -> Unit,
) {
    // Shape, background and border are computed once per call and shared by the Surface. The
    // colors come from the current theme with reduced alpha, so they follow light and dark
    // schemes.
    val forma = RoundedCornerShape(10.dp)
    val fondoSeccion = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f)
    val bordeSeccion = BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.2f))

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = forma,
        color = fondoSeccion,
        border = bordeSeccion,
    ) {
        // The header always shows, and the item list below it only shows when open. The section's
        // height is therefore the header alone or the header plus all items, and scrolling is left
        // to the caller's column.
        Column {
            // Encabezado clicable.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = onToggle)
                    .padding(horizontal = 14.dp, vertical = 13.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The chevron and title are grouped on the left. The outer SpaceBetween pushes the
                // count to the right edge.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = if (abierta) "▾" else "▸",
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.85f),
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Spacer(Modifier.width(10.dp))
                    Text(
                        text = seccion.titulo,
                        color = MaterialTheme.colorScheme.onSurface,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
                // The count is the size of the item list passed in, which has already been
                // filtered by permissions and by the search. For example, during a search it shows
                // only the matches in this section, not the catalog total.
                Text(
                    text = seccion.items.size.toString(),
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.85f),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                )
            }

            // Ítems cuando abierta. Altura natural.
            if (abierta) {
                // The divider is drawn only when the section is open, separating the header from
                // the item rows.
                HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.1f))
                Column(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                    // Each row reports the item's tag and label. It does not close anything
                    // itself, because closing is done by the callback chain from the dialog. The
                    // tag can be null, as it is for the print setup, quick buttons and delivery
                    // value items, so the label is the only way to tell those apart.
                    seccion.items.forEach { item ->
                        Surface(
                            onClick = { onSeleccionarItem(item.tag, item.etiqueta) },
                            modifier = Modifier.fillMaxWidth(),
                            color = Color.Transparent,
                        ) {
                            // The padding is on the text inside the clickable Surface, so the
                            // whole padded row responds to touch, not just the glyphs.
                            Text(
                                text = item.etiqueta,
                                modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                                color = MaterialTheme.colorScheme.onSurface,
                                fontSize = 14.sp,
                            )
                        }
                    }
                }
            }
        }
    }
}
