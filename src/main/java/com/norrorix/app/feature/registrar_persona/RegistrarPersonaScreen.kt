/*
 * Builds the screen for registering a new person: a scrolling form, a fixed footer with Discard
 * and Register buttons, a confirmation dialog and a blocking progress dialog. Every field reads
 * from viewModel.form and writes back through viewModel.editar or through callback factories that
 * take the view model, so the screen keeps no form state of its own. One-off messages arrive on
 * the view model's avisos stream and become toasts. The dialogo and trabajando properties decide
 * which dialog is on screen, and a non-zero trabajando disables the Register and Guardar buttons.
 */
package com.norrorix.app.feature.registrar_persona

import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.viewmodel.compose.viewModel
import com.norrorix.app.R
import com.norrorix.app.feature.actualizar_persona.AvisoNit
import com.norrorix.app.feature.actualizar_persona.AvisoPersona
import com.norrorix.app.feature.actualizar_persona.Campo
import com.norrorix.app.feature.actualizar_persona.CampoMunicipio
import com.norrorix.app.feature.actualizar_persona.Opciones
import com.norrorix.app.feature.actualizar_persona.Panel
import com.norrorix.app.feature.actualizar_persona.PanelFiscalAcordeon
import com.norrorix.app.feature.actualizar_persona.SelectorDocumento
import com.norrorix.app.feature.actualizar_persona.tecladoDocumento
import com.norrorix.app.ui.theme.FiushNaranja

/**
 * Red used for the Discard button's border and text and for the document-number error text.
 */
private val ROJO_DESCARTAR = Color(0xFFEF4444)

// Texto del aviso: el mensaje directo si lo hay, si no el recurso con sus argumentos.
@Composable
private fun textoAviso(aviso: AvisoPersona): String {
    val contexto = LocalContext.current
    // The args list is spread as format arguments, so it must supply every placeholder that the
    // texto resource declares.
    return aviso.mensaje ?: contexto.getString(aviso.texto, *aviso.args.toTypedArray())
}

/**
 * onVolver is called only from the back arrow. By default the view model is the one scoped to the
 * current ViewModelStoreOwner, so it outlives recompositions.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RegistrarPersonaScreen(
    onVolver: () -> Unit,
    viewModel: RegistrarPersonaViewModel = viewModel(),
) {
    val contexto = LocalContext.current
    // Keyed on Unit, so one collector starts when the screen enters composition and is cancelled
    // when it leaves. It repeats the mensaje-or-resource rule of textoAviso inline because that
    // helper is a composable and cannot be called from this coroutine.
    LaunchedEffect(Unit) {
        viewModel.avisos.collect { aviso ->
            Toast.makeText(
                contexto,
                aviso.mensaje ?: contexto.getString(aviso.texto, *aviso.args.toTypedArray()),
                Toast.LENGTH_SHORT,
            ).show()
        }
    }

    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        TopAppBar(
            title = { Text(stringResource(R.string.rp_crear)) },
            navigationIcon = {
                IconButton(onClick = onVolver) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.volver))
                }
            },
        )

        // weight(1f) gives the form only the height left over after the top bar and the footer, so
        // the form scrolls while the footer stays pinned.
        Column(
            Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 12.dp),
        ) {
            Formulario(viewModel)
            Spacer(Modifier.height(16.dp))
        }

        // Pie fijo con Descartar/Registrar.
        Surface(Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)) {
            Row(
                Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Unlike Register, Discard is not gated on trabajando. It calls pedirLimpiar
                // instead of changing the form here.
                OutlinedButton(
                    onClick = viewModel::pedirLimpiar,
                    modifier = Modifier.weight(1f).height(46.dp),
                    border = BorderStroke(1.dp, ROJO_DESCARTAR),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = ROJO_DESCARTAR),
                ) {
                    Text(stringResource(R.string.rp_descartar))
                }
                // With weights 1.2 and 1, Register takes 1.2/2.2 of the row, about 55 percent. It
                // stays disabled while any background work is reported.
                Button(
                    onClick = viewModel::registrar,
                    modifier = Modifier.weight(1.2f).height(46.dp),
                    enabled = viewModel.trabajando == 0,
                ) {
                    Text(stringResource(R.string.rp_registrar))
                }
            }
        }
    }

    // Shown whenever dialogo is non-null, with all of its texts taken from resource ids in estado.
    // Tapping outside the dialog or pressing back goes to cerrarDialogo, the same as the cancel
    // button.
    viewModel.dialogo?.let { estado ->
        AlertDialog(
            onDismissRequest = viewModel::cerrarDialogo,
            confirmButton = {
                TextButton(onClick = { viewModel.confirmarDialogo() }) {
                    Text(stringResource(estado.confirmar))
                }
            },
            dismissButton = {
                TextButton(onClick = { viewModel.cerrarDialogo() }) {
                    Text(stringResource(estado.cancelar))
                }
            },
            title = { Text(stringResource(estado.titulo)) },
            text = { Text(stringResource(estado.texto, *estado.args.toTypedArray())) },
        )
    }

    // Bloqueo mientras hay trabajo en segundo plano.
    // Read here, so the dialog's own composition never reads the 0 that closes it.
    val trabajando = viewModel.trabajando
    // trabajando holds the string resource id of the progress message, and 0 means idle. Android
    // resource ids are never 0, so the two meanings cannot collide.
    if (trabajando != 0) {
        // onDismissRequest does nothing and both dismiss flags are off, so the user cannot close
        // this dialog. It goes away only when trabajando returns to 0.
        Dialog(
            onDismissRequest = {},
            properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false),
        ) {
            Surface(shape = RoundedCornerShape(12.dp)) {
                Column(Modifier.padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    CircularProgressIndicator()
                    Spacer(Modifier.height(12.dp))
                    Text(stringResource(trabajando))
                }
            }
        }
    }
}

/**
 * Reads the form once per recomposition. Edits replace it through copy, and the new value flows
 * back in through viewModel.form.
 */
@Composable
private fun Formulario(viewModel: RegistrarPersonaViewModel) {
    val f = viewModel.form
    val si = stringResource(R.string.rp_si)
    val no = stringResource(R.string.rp_no)
    // Only tipo 1 counts as juridical, and any other value renders as natural. The selector maps
    // false and true onto the two labels.
    val esJuridica = f.tipo == 1

    Panel {
        Opciones(
            stringResource(R.string.ap_tipo_persona),
            listOf(false to stringResource(R.string.rp_tipo_natural), true to stringResource(R.string.rp_tipo_juridica)),
            esJuridica,
            CambiarTipoPersona(viewModel),
        )
        // editar receives a transform of the current form, and copy keeps every field except the
        // one being changed.
        SelectorDocumento(f.tipoDocumento, { v -> viewModel.editar { it.copy(tipoDocumento = v) } })
        AvisoNit()
        // El número de documento y el botón Guardar van en la misma fila.
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Column(Modifier.weight(1f)) {
                Campo(
                    stringResource(R.string.ap_numero_documento),
                    f.nit,
                    EditarNit(viewModel),
                    tecladoDocumento(f.tipoDocumento),
                )
            }
            // Sits beside the number field and runs the BuscarDatos callback. It is disabled under
            // the same trabajando rule as Register.
            Button(
                onClick = BuscarDatos(viewModel),
                enabled = viewModel.trabajando == 0,
                colors = ButtonDefaults.buttonColors(containerColor = FiushNaranja, contentColor = Color.White),
                modifier = Modifier.padding(top = 8.dp).height(52.dp),
            ) {
                Text(stringResource(R.string.ap_guardar))
            }
        }
        // Drawn under the document row only while errorNit is non-null, resolved through
        // textoAviso.
        viewModel.errorNit?.let { aviso ->
            Text(textoAviso(aviso), color = ROJO_DESCARTAR, fontSize = 12.sp, modifier = Modifier.padding(start = 4.dp, top = 2.dp))
        }
        // For juridical persons the same nombre field is labelled as the business name.
        Campo(stringResource(if (esJuridica) R.string.rg_razon_social else R.string.rg_nombre_completo), f.nombre, { v -> viewModel.editar { it.copy(nombre = v) } })
        // Only juridical persons render the commercial-name field. Switching back to natural
        // removes the field but does not change nombreComercial here.
        if (esJuridica) {
            Campo(stringResource(R.string.rp_nombre_comercial), f.nombreComercial, { v -> viewModel.editar { it.copy(nombreComercial = v) } })
        }
        Campo(stringResource(R.string.rp_col_telefono), f.telefono, EditarTelefono(viewModel), KeyboardType.Phone)
        Campo(stringResource(R.string.rp_email), f.email, EditarEmail(viewModel), KeyboardType.Email)
        Campo(stringResource(R.string.rp_direccion), f.direccion, EditarDireccion(viewModel))
        CampoMunicipio(stringResource(R.string.rp_col_municipio), f.municipio, EditarMunicipio(viewModel))

        // Datos de la relación comercial y crédito.
        Opciones(stringResource(R.string.ap_es_cliente), listOf(true to si, false to no), f.esCliente, { v -> viewModel.editar { it.copy(esCliente = v) } })
        Opciones(stringResource(R.string.ap_es_proveedor), listOf(true to si, false to no), f.esProveedor, EditarEsProveedor(viewModel))
        // The row and the checkbox have separate handlers. A tap on the label runs the
        // AlternarCredito callback, and a tap on the box runs the EditarCredito callback with the
        // new checked value.
        Row(
            Modifier.fillMaxWidth().padding(top = 6.dp).clickable(onClick = AlternarCredito(viewModel)),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Checkbox(checked = f.credito, onCheckedChange = EditarCredito(viewModel))
            Text(stringResource(R.string.ap_credito), fontSize = 13.sp)
        }
    }

    // Obligaciones fiscales.
    PanelFiscalAcordeon(f.fiscal, viewModel::alternarFiscal)
}
