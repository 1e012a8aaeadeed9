package com.norrorix.app.feature.registro_negocio

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norrorix.app.R
import com.norrorix.app.ui.components.CampoContrasena

/** Pantalla 3: cuenta del dueño. */
@Composable
private fun PasoCuenta(model: RegistroNegocioViewModel) {
    TituloPaso(R.string.registro_paso_3_titulo, R.string.registro_paso_3_subtitulo)
    Campo(R.string.registro_negocio_campo_usuario, model.usuario, model::alCambiarUsuario,
        model.errores[CampoRegistro.USUARIO], helper = R.string.registro_negocio_ayuda_usuario)
    EstadoDelUsuario(model)
    // Top alignment keeps the code selector and phone field level when an error line makes the
    // phone field taller.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        // Where several countries share a calling code, distinctBy keeps the first one in PAISES,
        // so that country's ISO code labels the option.
        Box(Modifier.width(120.dp)) {
            // Una opción por indicativo, aunque varios países lo compartan.
            Selector(R.string.registro_negocio_campo_indicativo,
                RegistroNegocioViewModel.PAISES.map { it.indicativo to "${it.iso2} ${it.indicativo}" }.distinctBy { it.first },
                model.indicativo, model::alCambiarIndicativo, null)
        }
        Spacer(Modifier.width(8.dp))
        // weight(1f) gives the phone field whatever width remains after the 120 dp selector and
        // the 8 dp gap.
        Box(Modifier.weight(1f)) {
            Campo(R.string.registro_negocio_campo_telefono, model.telefono, model::alCambiarTelefono,
                model.errores[CampoRegistro.TELEFONO], KeyboardType.Phone)
        }
    }
    Text(stringResource(R.string.registro_negocio_ayuda_telefono), color = MaterialTheme.colorScheme.secondary, fontSize = 11.sp)
    Campo(R.string.registro_negocio_campo_correo, model.correo, model::alCambiarCorreo,
        model.errores[CampoRegistro.CORREO], KeyboardType.Email)
    Spacer(Modifier.height(8.dp))
    CampoContrasena(model.contrasena, model::alCambiarContrasena,
        stringResource(R.string.registro_negocio_campo_contrasena), Modifier.fillMaxWidth())
    // The password error is shown beneath the field rather than passed into it.
    MensajeDeError(model.errores[CampoRegistro.CONTRASENA])
    ReglasDeContrasena(model.reglasContrasena)
    Spacer(Modifier.height(8.dp))
    CampoContrasena(model.confirmacion, model::alCambiarConfirmacion,
        stringResource(R.string.registro_negocio_campo_confirmacion), Modifier.fillMaxWidth())
    MensajeDeError(model.errores[CampoRegistro.CONFIRMACION])
}
