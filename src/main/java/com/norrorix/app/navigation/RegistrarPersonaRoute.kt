package com.norrorix.app.navigation

import androidx.compose.runtime.Composable
import com.norrorix.app.feature.registrar_persona.RegistrarPersonaScreen

/** Registro de un cliente o proveedor; Atrás vuelve a la pantalla anterior. */
@Composable
internal fun RegistrarPersonaRoute(onVolver: () -> Unit) = RegistrarPersonaScreen(onVolver = onVolver)
