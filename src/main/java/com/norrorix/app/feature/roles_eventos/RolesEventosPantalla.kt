/*
 * Shows a two-tab screen driven by RolesEventosViewModel. One tab lists roles with a create field,
 * the other lists people with their exception counts. Opening a role or a person (rolAbierto,
 * personaAbierta) shows a large modal dialog. Two remembered flags, confirmarEliminar and
 * confirmarDescartar, are shared with the role editor content and gate its delete and discard
 * confirmations. The view model's avisos flow is collected for as long as the screen stays
 * composed, and a non-empty migracion list shows a one-time summary dialog. The internal
 * composables supply the editors' title bar, key-value rows, group headers, event checkboxes,
 * fields and footer notes.
 */
package com.norrorix.app.feature.roles_eventos

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.viewmodel.compose.viewModel
import com.norrorix.app.R
import com.norrorix.app.core.network.EventoCatalogo
import com.norrorix.app.core.network.Rol
import com.norrorix.app.ui.theme.FiushDanger
import com.norrorix.app.ui.theme.FiushNaranja
import com.norrorix.app.feature.roles_eventos.ComposableSingletonsRolesEventosScreenKt as Piezas

/**
 * Roles y eventos: pestaña de roles (crear, editar sus eventos, eliminar) y de personas (sus
 * excepciones al rol), con el aviso de la migración de eventos cuando lo hay.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RolesEventosScreen(onBack: () -> Unit, viewModel: RolesEventosViewModel = viewModel()) {
    val contexto = LocalContext.current
    // Keyed on the view model, the collection starts once and restarts only for a new view-model
    // instance. The current context is handed to the collector.
    LaunchedEffect(viewModel) { viewModel.avisos.collect(RolesEventosAvisoCollector<Unit>(contexto)) }
    // Hoisted here so both the editor content and the confirmation dialogs read and reset the same
    // flags. remember keeps them across recompositions only.
    val confirmarEliminar = remember { mutableStateOf(false) }
    val confirmarDescartar = remember { mutableStateOf(false) }

    Column(modifier = Modifier.fillMaxSize()) {
        TopAppBar(
            title = Piezas.tituloRolesEventos,
            navigationIcon = { IconButton(onClick = onBack, content = Piezas.iconoVolver) },
        )
        // pestana 0 is roles, and any other value shows the people tab.
        TabRow(selectedTabIndex = viewModel.pestana) {
            Tab(selected = viewModel.pestana == 0, onClick = SeleccionarPestanaRolesAccion(viewModel), text = Piezas.textoPestanaRoles)
            Tab(selected = viewModel.pestana == 1, onClick = SeleccionarPestanaPersonasAccion(viewModel), text = Piezas.textoPestanaPersonas)
        }
        when {
            // The full-screen spinner shows only on a first load with no roles yet, so a reload
            // keeps the current list visible.
            viewModel.cargando && viewModel.roles.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            // An error replaces both tabs, and the retry button calls cargar again.
            viewModel.mensajeError != null -> Column(modifier = Modifier.padding(16.dp)) {
                Text(viewModel.mensajeError ?: "", color = FiushDanger)
                Button(onClick = { viewModel.cargar() }, content = Piezas.textoReintentar)
            }
            viewModel.pestana == 0 -> PestanaRoles(viewModel)
            else -> PestanaPersonas(viewModel)
        }
    }

    // Composed after the main content, so the migration summary opens whenever migracion is
    // non-empty.
    if (viewModel.migracion.isNotEmpty()) AvisoMigracion(viewModel)

    viewModel.rolAbierto?.let { rol ->
        // Con cambios sin guardar, cerrar pregunta antes de descartarlos.
        val cerrar = { if (viewModel.rolSucio) confirmarDescartar.value = true else viewModel.cerrarRol() }
        Modal(onCerrar = cerrar) { EditorRolContenido(rol, cerrar, viewModel, confirmarEliminar) }
        // The editor content sets this flag, and the confirmation dialog clears it.
        if (confirmarEliminar.value) ConfirmarEliminar(rol, viewModel, confirmarEliminar)
        if (confirmarDescartar.value) {
            AlertDialog(
                onDismissRequest = CancelarDescartarAccion(confirmarDescartar),
                title = Piezas.tituloDescartarCambios,
                confirmButton = { TextButton(onClick = DescartarRolAccion(viewModel, confirmarDescartar), content = Piezas.textoSiDescartar) },
                dismissButton = { TextButton(onClick = CancelarDescartarAccion(confirmarDescartar), content = Piezas.textoCancelarDescartar) },
            )
        }
    }
    viewModel.personaAbierta?.let { persona ->
        val rol = viewModel.rolPorClave(persona.rol)
        Modal(onCerrar = { viewModel.cerrarPersona() }) {
            DetallePersonaContenido(
                persona = persona,
                viewModel = viewModel,
                hayExcepciones = persona.mas.isNotEmpty() || persona.menos.isNotEmpty(),
                activos = viewModel.efectivos(persona),
                rol = rol,
                delRol = rol?.eventos.orEmpty().toSet(),
            )
        }
    }
}

@Composable
private fun PestanaRoles(viewModel: RolesEventosViewModel) {
    LazyColumn(modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp)) {
        item {
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                OutlinedTextField(
                    value = viewModel.nombreNuevo,
                    onValueChange = PestanaRolesNombreNuevo(viewModel),
                    label = { Text(stringResource(R.string.re_nombre_rol)) },
                    singleLine = true,
                    modifier = Modifier.weight(1f),
                )
                Button(onClick = PestanaRolesCrearRol(viewModel), content = Piezas.textoCrearRol)
            }
        }
        // Keying items by id keeps row state tied to the role rather than to its position.
        items(viewModel.roles, key = { it.id }) { rol -> FilaRol(rol, viewModel) }
    }
}

@Composable
private fun FilaRol(rol: Rol, viewModel: RolesEventosViewModel) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = !viewModel.esTemporal(rol)) { viewModel.abrirRol(rol.id) }
            .padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(rol.etiqueta, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
        // Shows the role's event count against the catalogue size, e.g. 5 of 40 events → arguments
        // 5 and 40.
        Text(
            stringResource(R.string.re_n_de_total, rol.eventos.size, viewModel.eventos.size),
            fontSize = 12.sp,
            color = MaterialTheme.colorScheme.secondary,
        )
    }
    HorizontalDivider()
}

@Composable
private fun PestanaPersonas(viewModel: RolesEventosViewModel) {
    LazyColumn(modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp)) {
        items(viewModel.personas, key = { it.id }) { persona ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { viewModel.abrirPersona(persona.id) }
                    .padding(vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(persona.username, fontWeight = FontWeight.SemiBold)
                    Text(
                        viewModel.rolPorClave(persona.rol)?.etiqueta ?: persona.rol.ifEmpty { stringResource(R.string.re_sin_rol) },
                        fontSize = 12.sp,
                        color = MaterialTheme.colorScheme.secondary,
                    )
                }
                // Exceptions are added across both lists, e.g. 2 in mas and 1 in menos → 3. The
                // badge shows only above 0.
                val excepciones = persona.mas.size + persona.menos.size
                if (excepciones > 0) Text(stringResource(R.string.re_n_excepciones, excepciones), fontSize = 12.sp, color = FiushNaranja)
            }
            HorizontalDivider()
        }
    }
}

@Composable
private fun ConfirmarEliminar(rol: Rol, viewModel: RolesEventosViewModel, confirmarEliminar: MutableState<Boolean>) {
    // Dismissing the dialog and pressing cancel use the same action.
    AlertDialog(
        onDismissRequest = EditorRolCerrarConfirmacion(confirmarEliminar),
        title = { Text(stringResource(R.string.re_eliminar_titulo, rol.etiqueta), fontWeight = FontWeight.Bold) },
        text = { Text(stringResource(R.string.re_eliminar_texto), fontSize = 13.sp) },
        confirmButton = { TextButton(onClick = EliminarRolAccion(viewModel, confirmarEliminar), content = Piezas.textoSiEliminar) },
        dismissButton = { TextButton(onClick = EditorRolCerrarConfirmacion(confirmarEliminar), content = Piezas.textoCancelarEliminar) },
    )
}

/** Aviso de la migración: qué eventos ganó o perdió cada rol; se cierra una vez visto. */
@Composable
private fun AvisoMigracion(viewModel: RolesEventosViewModel) {
    // The same close action serves the dialog's dismissal and the button at the end.
    val cerrar = AvisoMigracionCerrarMigracion(viewModel)
    DialogoBase(titulo = stringResource(R.string.re_migracion_titulo), onCerrar = cerrar) {
        for (cambio in viewModel.migracion) {
            Text(cambio.etiqueta, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp))
            // A role's added or removed list is printed only when it is non-empty, so a role can
            // show just its name.
            if (cambio.agregados.isNotEmpty()) Text(stringResource(R.string.re_migracion_agregados, cambio.agregados.joinToString(", ")), fontSize = 12.sp)
            if (cambio.quitados.isNotEmpty()) Text(stringResource(R.string.re_migracion_quitados, cambio.quitados.joinToString(", ")), fontSize = 12.sp)
        }
        Button(onClick = cerrar, modifier = Modifier.padding(top = 12.dp), content = Piezas.textoEntendido)
    }
}

/** Marco de los editores de rol y de persona: su contenido trae el título y la X. */
@Composable
private fun Modal(onCerrar: () -> Unit, contenido: @Composable () -> Unit) {
    // Turning off the platform width lets the Surface size itself: 94% of the width up to 560 dp,
    // and 92% of the height.
    Dialog(onDismissRequest = onCerrar, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(
            modifier = Modifier.fillMaxWidth(0.94f).widthIn(max = 560.dp).fillMaxHeight(0.92f),
            shape = RoundedCornerShape(14.dp),
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 6.dp,
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
        ) { contenido() }
    }
}

/** Título de un editor, con su subtítulo opcional y la X que lo cierra. */
@Composable
internal fun TituloModal(titulo: String, onCerrar: () -> Unit, subtitulo: String? = null) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            Text(titulo, color = FiushNaranja, fontSize = 16.sp, fontWeight = FontWeight.Black, maxLines = 2)
            subtitulo?.let { Text(it, fontSize = 11.sp, color = MaterialTheme.colorScheme.secondary) }
        }
        IconButton(onClick = onCerrar, content = Piezas.iconoCerrar)
    }
}

/** Un dato corto: clave en naranja y su valor. */
@Composable
internal fun Meta(k: String, v: String) {
    Row(modifier = Modifier.padding(top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Text("$k: ", color = FiushNaranja, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
        Text(v, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}

/** Encabezado de un grupo del catálogo, con su acción de marcar o quitar todos cuando la hay. */
@Composable
internal fun SeccionGrupo(nombre: String, toggleLabel: String? = null, onToggle: () -> Unit = SeccionGrupoVacio) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(nombre, fontWeight = FontWeight.Bold, fontSize = 13.sp, color = MaterialTheme.colorScheme.primary, modifier = Modifier.weight(1f))
        // The toggle button appears only with a label, so the default onToggle is never reachable
        // without one.
        toggleLabel?.let { TextButton(onClick = onToggle) { Text(it, fontSize = 11.sp) } }
    }
    HorizontalDivider(color = MaterialTheme.colorScheme.primary.copy(alpha = 0.4f))
}

/** Un evento con su casilla; los bloqueados por el plan no se pueden marcar. */
@Composable
internal fun FilaEvento(
    evento: EventoCatalogo,
    marcado: Boolean,
    bloqueado: Boolean,
    etiquetaEstado: String,
    colorEstado: Color,
    parRaya: Boolean,
    onToggle: (Boolean) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (parRaya) MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.3f) else Color.Transparent)
            .toggleable(value = marcado, enabled = !bloqueado, onValueChange = onToggle)
            .padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(checked = marcado, onCheckedChange = null, enabled = !bloqueado)
        Text(evento.etiqueta, fontSize = 13.sp, modifier = Modifier.weight(1f).padding(start = 6.dp))
        // The status text shows only when non-empty, in the colour the caller passes.
        if (etiquetaEstado.isNotEmpty()) Text(etiquetaEstado, fontSize = 11.sp, color = colorEstado)
    }
}

/** Campo de una línea para los editores. */
@Composable
internal fun CampoTexto(valor: String, onValue: (String) -> Unit, placeholder: String) {
    OutlinedTextField(
        value = valor,
        onValueChange = onValue,
        placeholder = { Text(placeholder, fontSize = 12.sp) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
}

/** Etiqueta de un campo. */
@Composable
internal fun Etiqueta(etiqueta: String, modifier: Modifier = Modifier) {
    Text(etiqueta, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.secondary, modifier = modifier)
}

/** Nota al pie de un editor. */
@Composable
internal fun NotaPie(texto: String) {
    Text(texto, fontSize = 11.sp, color = MaterialTheme.colorScheme.secondary, modifier = Modifier.padding(top = 12.dp, bottom = 4.dp))
}
