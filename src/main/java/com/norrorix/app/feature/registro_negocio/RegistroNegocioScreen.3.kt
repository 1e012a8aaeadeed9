package com.norrorix.app.feature.registro_negocio

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norrorix.app.R

/**
 * Shared step header: bold title, smaller subtitle in the secondary color, then a faint
 * primary-colored divider at 40% opacity.
 */
@Composable
private fun TituloPaso(@androidx.annotation.StringRes titulo: Int, @androidx.annotation.StringRes subtitulo: Int) {
    Text(text = stringResource(titulo), fontSize = 15.sp, fontWeight = FontWeight.Bold)
    Text(
        text = stringResource(subtitulo),
        color = MaterialTheme.colorScheme.secondary,
        fontSize = 12.sp,
    )
    HorizontalDivider(
        modifier = Modifier.padding(top = 6.dp, bottom = 10.dp),
        thickness = 1.dp,
        color = MaterialTheme.colorScheme.primary.copy(alpha = 0.4f),
    )
}

// --- Paso 1: negocio ---------------------------------------------------------

@Composable
private fun PasoNegocio(model: RegistroNegocioViewModel) {
    TituloPaso(R.string.registro_paso_1_titulo, R.string.registro_paso_1_subtitulo)

    Selector(
        R.string.registro_negocio_campo_plan,
        RegistroNegocioViewModel.PLANES,
        model.plan,
        model::alCambiarPlan,
        model.errores[CampoRegistro.PLAN],
    )

    Campo(
        R.string.registro_negocio_campo_negocio,
        model.negocio,
        model::alCambiarNegocio,
        model.errores[CampoRegistro.NEGOCIO],
    )
    Campo(
        R.string.registro_negocio_campo_nombre_completo,
        model.nombreCompleto,
        model::alCambiarNombreCompleto,
        model.errores[CampoRegistro.NOMBRE],
    )

    Selector(
        R.string.registro_negocio_campo_tipo_documento,
        RegistroNegocioViewModel.TIPOS_DOCUMENTO,
        model.tipoDocumento,
        model::alCambiarTipoDocumento,
        model.errores[CampoRegistro.TIPO_DOCUMENTO],
    )

    Campo(
        R.string.registro_negocio_campo_documento,
        model.documento,
        model::alCambiarDocumento,
        model.errores[CampoRegistro.DOCUMENTO],
        keyboardType = KeyboardType.Number,
    )
}

// --- Paso 2: ubicación + dirección ------------------------------------------

@Composable
private fun PasoUbicacion(model: RegistroNegocioViewModel) {
    TituloPaso(R.string.registro_paso_2_titulo, R.string.registro_paso_2_subtitulo)

    // El país determina cómo se capturan departamento/ciudad: campos propios
    // para Colombia, texto libre si no.
    Selector(
        R.string.registro_negocio_campo_pais,
        RegistroNegocioViewModel.PAISES.map { it.nombre to it.nombre },
        model.pais,
        model::alCambiarPais,
        model.errores[CampoRegistro.PAIS],
    )

    // Outside Colombia, departamento and ciudad are free-text fields bound to the same model
    // values and error keys as the Colombia branch.
    if (model.esColombia) {
        CampoDepartamento(model)
        CampoCiudad(model)
    } else {
        Campo(
            R.string.registro_negocio_campo_departamento,
            model.departamento,
            model::alCambiarDepartamento,
            model.errores[CampoRegistro.DEPARTAMENTO],
        )
        Campo(
            R.string.registro_negocio_campo_ciudad,
            model.ciudad,
            model::alCambiarCiudad,
            model.errores[CampoRegistro.CIUDAD],
        )
    }

    Campo(
        R.string.registro_negocio_campo_direccion,
        model.direccion,
        model::alCambiarDireccion,
        model.errores[CampoRegistro.DIRECCION],
    )
}
