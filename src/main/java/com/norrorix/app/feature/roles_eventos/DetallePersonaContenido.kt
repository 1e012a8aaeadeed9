/*
 * Shows the details of one person and lets them switch events on and off against the events of the
 * person's role. It also has a reusable dialog frame whose title row has a close button. The
 * caller passes in `activos` and `delRol` as sets of event keys. Each row compares the two sets to
 * decide whether an event is inherited from the role or is an exception. All changes go through
 * the view model's `cerrarPersona`, `quitarExcepciones`, `irAlRolDe` and `alternarExcepcion`
 * calls, and the view model then supplies the new sets on the next composition.
 */
package com.norrorix.app.feature.roles_eventos

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.norrorix.app.core.network.PersonaRol
import com.norrorix.app.core.network.Rol
import com.norrorix.app.ui.theme.FiushDanger
import com.norrorix.app.ui.theme.FiushMesaLibre
import com.norrorix.app.ui.theme.FiushNaranja
import com.norrorix.app.R

/**
 * `activos` holds the person's effective event keys and `delRol` holds the keys of the role.
 * `hayExcepciones` is only used to enable the reset button. `rol` is null when the person's role
 * is not a known role.
 */
@Composable
internal fun DetallePersonaContenido(
    persona: PersonaRol,
    viewModel: RolesEventosViewModel,
    hayExcepciones: Boolean,
    activos: Set<String>,
    rol: Rol?,
    delRol: Set<String>
) {
    Column(modifier = Modifier.padding(horizontal = 8.dp, vertical = 10.dp)) {
        // `weight(1f)` gives the scrolling column the height left over in the outer column, so the
        // scroll state works inside a bounded height.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
        ) {
            // The third argument is null for an active person, so the inactive label only shows
            // when `persona.activo` is false.
            TituloModal(
                persona.username,
                { viewModel.cerrarPersona() },
                if (persona.activo) null else stringResource(R.string.re_inactivo)
            )
            // The caller computes whether this is enabled, so the reset button stays disabled when
            // the person has no exceptions.
            OutlinedButton(
                onClick = { viewModel.quitarExcepciones(persona) },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 4.dp),
                enabled = hayExcepciones
            ) {
                Text(stringResource(R.string.re_restablecer_rol))
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = stringResource(R.string.re_meta_rol) + ": ",
                    color = FiushNaranja,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold
                )
                // Sin rol conocido se muestra el nombre crudo y no es clicable
                Text(
                    text = rol?.etiqueta ?: persona.rol,
                    modifier = Modifier.clickable(enabled = rol != null) { viewModel.irAlRolDe(persona) },
                    color = if (rol != null) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    textDecoration = if (rol != null) TextDecoration.Underline else null,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
            // Counts the person's active event keys against all events in the view model, for
            // example 3 active out of 10 events.
            Meta(
                stringResource(R.string.re_meta_eventos),
                stringResource(R.string.re_n_de_total, activos.size, viewModel.eventos.size)
            )
            viewModel.grupos.forEach { (titulo, lista) ->
                SeccionGrupo(titulo)
                // The index restarts at 0 in each group, so the striping starts fresh per group.
                lista.forEachIndexed { i, ev ->
                    val clave = ev.clave
                    val enRol = delRol.contains(clave)
                    val activo = activos.contains(clave)
                    // An exception is a mismatch between the person and the role. An event in the
                    // role but not active shows as removed. An active event not in the role shows
                    // as added.
                    val excepcion = activo != enRol
                    val bloqueado = viewModel.bloqueado(ev)
                    // Estado frente al rol: fuera del plan, heredado del rol, agregado o quitado
                    val (etiqueta, color) = when {
                        bloqueado -> stringResource(R.string.re_fuera_del_plan) to MaterialTheme.colorScheme.secondary
                        !excepcion -> (if (enRol) stringResource(R.string.re_del_rol) else "") to MaterialTheme.colorScheme.secondary
                        activo -> stringResource(R.string.re_agregado) to FiushMesaLibre
                        else -> stringResource(R.string.re_quitado) to FiushDanger
                    }
                    // `onToggle` passes `!activo`, the state the person should move to, along with
                    // the event key.
                    FilaEvento(
                        evento = ev,
                        marcado = activo,
                        bloqueado = bloqueado,
                        etiquetaEstado = etiqueta,
                        colorEstado = color,
                        parRaya = i % 2 == 0,
                        onToggle = { viewModel.alternarExcepcion(persona, clave, !activo) }
                    )
                }
            }
            // The footer note sits inside the scrolling column, so it appears after the last
            // group.
            NotaPie(stringResource(R.string.re_nota_excepciones))
        }
    }
}

/** Se cierra con la X, no tocando fuera. */
@Composable
internal fun DialogoBase(
    titulo: String,
    onCerrar: () -> Unit,
    maxAncho: Dp = 560.dp,
    contenido: @Composable () -> Unit
) {
    // The dismiss callback is empty, so taps outside the dialog and back presses do nothing. The
    // dialog stays shown until the caller stops composing it after `onCerrar`. Turning off the
    // platform default width lets the `Surface` below set the size.
    Dialog(
        onDismissRequest = { /* no se cierra tocando fuera */ },
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // The width is 90% of the window, capped at `maxAncho` (560dp by default). The height is
        // 92% of the window.
        Surface(
            modifier = Modifier
                .fillMaxWidth(0.9f)
                .widthIn(max = maxAncho)
                .fillMaxHeight(0.92f),
            shape = RoundedCornerShape(14.dp),
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 6.dp,
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
        ) {
            Column(modifier = Modifier.padding(horizontal = 8.dp, vertical = 10.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = titulo,
                        modifier = Modifier.weight(1f),
                        color = FiushNaranja,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Black,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                    IconButton(onClick = onCerrar) { Text("×", fontWeight = FontWeight.Black, fontSize = 22.sp) }
                }
                // Only the content scrolls, and it fills the height below the title row.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .verticalScroll(rememberScrollState())
                ) { contenido() }
            }
        }
    }
}
