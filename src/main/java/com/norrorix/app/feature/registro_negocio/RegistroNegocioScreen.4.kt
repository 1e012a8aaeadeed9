package com.norrorix.app.feature.registro_negocio

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.norrorix.app.R
import com.norrorix.app.core.municipios.Municipios

// Department and city fields, which offer suggestions from the municipality data and pass the
// user's choice back to the view model.

@Composable
private fun CampoDepartamento(model: RegistroNegocioViewModel) {
    val context = LocalContext.current
    val texto = model.departamento.trim()
    // Keyed on the trimmed text, so spaces added at the ends don't trigger another lookup.
    val sugerencias = remember(texto) { Municipios.buscarDepartamentos(context, texto) }
    CampoConSugerencias(
        etiqueta = R.string.registro_negocio_campo_departamento,
        valor = model.departamento,
        alCambiar = model::alCambiarDepartamento,
        error = model.errores[CampoRegistro.DEPARTAMENTO],
        sugerencias = sugerencias.map { it to null },
        alElegir = { elegido ->
            val ciudadActual = model.ciudad.trim()
            // Whether the current city exists in the chosen department
            val ciudadValida = ciudadActual.isNotBlank() &&
                Municipios.buscarCiudades(context, ciudadActual, elegido)
                    .any { it.nombre.equals(ciudadActual, ignoreCase = true) }
            model.alElegirDepartamento(elegido, ciudadValida)
        },
    )
}

@Composable
private fun CampoCiudad(model: RegistroNegocioViewModel) {
    val context = LocalContext.current
    val texto = model.ciudad.trim()
    val departamento = model.departamento.trim()
    // A blank department is passed as null so that cities from every department are suggested. The
    // department is then shown beside each name.
    val sugerencias = remember(texto, departamento) {
        Municipios.buscarCiudades(context, texto, departamento.ifBlank { null })
    }
    // When no department is typed, the chosen city takes its department from the first suggestion
    // with that exact name, so a name found in several departments resolves to the earliest one.
    // With no match, the typed department is kept.
    CampoConSugerencias(
        etiqueta = R.string.registro_negocio_campo_ciudad,
        valor = model.ciudad,
        alCambiar = model::alCambiarCiudad,
        error = model.errores[CampoRegistro.CIUDAD],
        sugerencias = sugerencias.map { it.nombre to it.departamento.takeIf { departamento.isBlank() } },
        alElegir = { elegida ->
            val municipio = sugerencias.firstOrNull { it.nombre == elegida }
            model.alElegirCiudad(
                nombre = municipio?.nombre ?: elegida,
                departamento = municipio?.departamento ?: departamento,
            )
        },
    )
}
