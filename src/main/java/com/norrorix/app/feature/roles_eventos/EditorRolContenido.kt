/*
 * Builds the scrollable editor body for one role: a title with a close callback, save and delete
 * buttons, the label field, a count of checked events, and the event catalog split into group
 * sections. It keeps no state of its own. It reads the view model's draft fields, borradorEtiqueta
 * and borradorEventos, and sends every edit back through view model calls. Delete only raises the
 * caller-owned confirmarEliminar flag; the deletion itself runs through EliminarRolAccion. Events
 * the plan blocks still get a row, marked bloqueado with a status label, but they are left out of
 * the group toggle.
 */
package com.norrorix.app.feature.roles_eventos

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.norrorix.app.R
import com.norrorix.app.core.network.Rol
import com.norrorix.app.ui.theme.FiushDanger

@Composable
internal fun EditorRolContenido(rol: Rol, cerrar: () -> Unit, viewModel: RolesEventosViewModel, confirmarEliminar: MutableState<Boolean>) {
    Column(modifier = Modifier.padding(horizontal = 8.dp, vertical = 10.dp)) {
        // weight(1f, fill = false) lets this column take only the height its content needs while
        // staying capped by the parent, so long event lists scroll instead of overflowing.
        Column(modifier = Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState())) {
            TituloModal(rol.etiqueta, cerrar)
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Save is enabled only while rolSucio is true, so a draft with no changes cannot
                // be saved.
                Button(onClick = viewModel::guardarRol, modifier = Modifier.weight(1f), enabled = viewModel.rolSucio) {
                    Text(stringResource(id = R.string.guardar))
                }
                // remember keeps one lambda across recompositions, and the button only raises the
                // confirmation flag.
                OutlinedButton(
                    onClick = remember { { confirmarEliminar.value = true } },
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = FiushDanger),
                    border = BorderStroke(1.dp, FiushDanger.copy(alpha = 0.6f))
                ) {
                    Text(stringResource(id = R.string.eliminar))
                }
            }
            val re_nombre_rolPhpTraducido: String = stringResource(id = R.string.re_nombre_rol)
            Etiqueta(etiqueta = re_nombre_rolPhpTraducido, modifier = Modifier.padding(top = 10.dp, bottom = 2.dp))
            CampoTexto(valor = viewModel.borradorEtiqueta, onValue = {
                viewModel.borradorEtiqueta = it
            }, placeholder = "")
            // The key comes from rol, not from the draft, so editing the label does not change
            // this text.
            val re_se_guarda_como = stringResource(id = R.string.re_se_guarda_como, rol.clave)
            Text(text = re_se_guarda_como, fontSize = 11
        .sp, color = MaterialTheme.colorScheme.secondary
            , modifier = Modifier.padding(start = 2.dp, top = 3.dp))
            val borradorEventos: kotlin.collections.Set<String> = viewModel.borradorEventos
            val re_meta_eventosPhpTraducido: String = stringResource(id = R.string.re_meta_eventos)
            // Counts checked draft events against the whole catalog, blocked ones included, for
            // example 3 of 12.
            Meta(k = re_meta_eventosPhpTraducido, v = stringResource(id = R.string.re_n_de_total, borradorEventos.size, viewModel.eventos.size))
            for ((key, eventos) in viewModel.grupos) {
                // Only events allowed by the plan count for the group toggle
                val alcance: kotlin.collections.List<com.norrorix.app.core.network.EventoCatalogo> = eventos.filter { !viewModel.bloqueado(it) }
                val todos: Boolean = alcance.isNotEmpty() && alcance.all { borradorEventos.contains(it.clave) }
                SeccionGrupo(nombre = key, toggleLabel = if (alcance.isEmpty()
            ) null else stringResource(id = if (todos) R.string.re_quitar_todos else R.string.re_marcar_todos) , onToggle = {
                    viewModel.alternarGrupo(
                        eventos, !todos)
                })
                // The counter restarts for each group, so every section's first row gets parRaya
                // true.
                var i: Int = 0
                for (ev in eventos) {
                    val bloqueado: Boolean = viewModel.bloqueado(ev)
                    // Only blocked rows get a status text, and the others pass an empty string;
                    // each row gets its own AlternarEventoAccion.
                    FilaEvento(evento = ev, marcado = borradorEventos.contains(ev.clave), bloqueado = bloqueado, etiquetaEstado = if (bloqueado) stringResource(id = R.string.re_fuera_del_plan) else "", colorEstado = MaterialTheme.colorScheme.secondary, parRaya = i % 2 == 0, onToggle = AlternarEventoAccion(viewModel, ev))
                    i++
                }
            }
            NotaPie(texto = stringResource(id = R.string.re_nota_eventos))
        }
    }
}
