/*
 * Shows the role editor inside the shared dialog frame. It reads the view model's `config` and
 * draft role, and renders nothing if either is null. The draft's label and event set are shown and
 * changed only through view model calls, one event at a time or a whole group at once. Deleting
 * takes two steps: a local flag opens a confirmation dialog, and only confirming it calls the view
 * model. Saving, cancelling and closing are all handed to the view model.
 */
package com.norrorix.app.feature.roles_eventos

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.norrorix.app.R
import com.norrorix.app.ui.theme.FiushDanger
import com.norrorix.app.ui.theme.FiushNaranja

/**
 * Both early returns happen before any UI is emitted, so a missing config or draft shows no dialog
 * at all.
 */
@Composable
internal fun EditorRol(viewModel: RolesEventosViewModel) {
    val cfg = viewModel.config ?: return
    val borrador = viewModel.borrador ?: return
    val titulo = if (borrador.esNuevo) stringResource(R.string.re_rol_nuevo) else borrador.etiqueta
    // The delete button is offered only for an existing role and only while more than one role is
    // configured.
    val eliminable = !borrador.esNuevo && cfg.roles.size > 1
    // Saving needs a label that is not blank after trimming. For example, "   " disables the save
    // button.
    val puedeGuardar = borrador.etiqueta.trim().isNotEmpty()
    // The flag is kept across recompositions and starts false, so the confirmation only appears
    // after the delete button is pressed.
    var confirmarEliminar by remember { mutableStateOf(false) }

    DialogoBase(titulo = titulo, onCerrar = viewModel::cancelarEdicion) {
        // An edit that would make the label longer than 60 characters is dropped whole, not cut
        // down. A paste giving 61 characters leaves the previous label unchanged.
        LabeledFiltro(
            label = stringResource(R.string.re_etiqueta_nombre),
            control = {
                OutlinedTextField(
                    value = borrador.etiqueta,
                    // La etiqueta se limita a 60 caracteres
                    onValueChange = { nuevo -> if (nuevo.length <= 60) viewModel.setBorradorEtiqueta(nuevo) },
                    singleLine = true,
                    placeholder = { Text(stringResource(R.string.re_ph_etiqueta), fontSize = 12.sp) },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = TextStyle(fontSize = 13.sp),
                )
            },
        )
        // Compares the number of event keys in the draft with the total number of events.
        Meta(
            stringResource(R.string.re_meta_eventos),
            "${borrador.eventos.size} / ${viewModel.eventos.size}",
        )
        viewModel.grupos.forEach { (categoria, evs) ->
            val total = evs.size
            val todos = total > 0 && evs.all { borrador.eventos.contains(it.clave) }
            val algunos = evs.any { borrador.eventos.contains(it.clave) } && !todos
            SeccionGrupo(title = categoria, total = total) {
                AssistChip(
                    onClick = { viewModel.alternarGrupo(evs, !todos) },
                    label = {
                        Text(
                            stringResource(if (todos) R.string.re_quitar_todos else R.string.re_agregar_todos),
                            fontSize = 11.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    },
                    border = BorderStroke(1.dp, if (todos || algunos) FiushNaranja else MaterialTheme.colorScheme.outline),
                )
            }
            // Here a blocked event is the only one with a status label. The colour stays secondary
            // because this editor has no exceptions.
            evs.forEachIndexed { i, ev ->
                val bloq = viewModel.bloqueado(ev)
                FilaEvento(
                    evento = ev,
                    marcado = borrador.eventos.contains(ev.clave),
                    bloqueado = bloq,
                    etiquetaEstado = if (bloq) stringResource(R.string.re_fuera_del_plan) else "",
                    colorEstado = MaterialTheme.colorScheme.secondary,
                    parRaya = i % 2 == 0,
                    onToggle = { viewModel.alternarEvento(ev) },
                )
            }
        }
        NotaPie(stringResource(R.string.re_nota_edicion))

        if (confirmarEliminar) {
            // Confirming clears the flag before deleting. Dismissing or cancelling only clears the
            // flag, which leaves the draft untouched.
            AlertDialog(
                onDismissRequest = { confirmarEliminar = false },
                title = { Text(stringResource(R.string.re_eliminar_titulo, borrador.etiqueta), fontWeight = FontWeight.Bold) },
                text = { Text(stringResource(R.string.re_eliminar_texto), fontSize = 13.sp) },
                confirmButton = {
                    TextButton(onClick = { confirmarEliminar = false; viewModel.confirmarEliminarRol() }) {
                        Text(stringResource(R.string.re_eliminar), color = FiushDanger, fontWeight = FontWeight.Bold)
                    }
                },
                dismissButton = {
                    TextButton(onClick = { confirmarEliminar = false }) {
                        Text(stringResource(R.string.cancelar))
                    }
                },
            )
        }

        // The delete action only opens the confirmation dialog. Cancel and save go straight to the
        // view model, and save is enabled only when the label is not blank.
        FilaBotones(
            eliminarVisible = eliminable,
            onEliminar = { confirmarEliminar = true },
            onCancelar = viewModel::cancelarEdicion,
            onPrincipal = viewModel::guardarRol,
            labelPrincipal = stringResource(R.string.guardar),
            principalHabilitado = puedeGuardar,
        )
    }
}
