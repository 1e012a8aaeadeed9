/*
 * Builds the app's light Material colour scheme from the brand colours and wraps content in
 * MaterialTheme with it, so composables read these colours through MaterialTheme.colorScheme.
 */
package com.norrorix.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

/**
 * Roles left unset here keep lightColorScheme's default values.
 */
private val EsquemaNorrorix = lightColorScheme(
    primary = FiushAzulOscuro,
    onPrimary = FiushBlanco,
    secondary = FiushNaranja,
    onSecondary = FiushBlanco,
    tertiary = FiushAzulInfo,
    error = FiushDanger,
    onError = FiushBlanco,
)

/** Tema de la app: MaterialTheme con los colores de la marca. */
@Composable
fun NorrorixTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = EsquemaNorrorix, content = content)
}
