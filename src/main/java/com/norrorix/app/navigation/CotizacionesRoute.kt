package com.norrorix.app.navigation

import androidx.compose.runtime.Composable
import com.norrorix.app.feature.cotizaciones.CotizacionesScreen

/** Lista de cotizaciones; editar o crear (id 0) abre el editor con ese id. */
@Composable
internal fun CotizacionesRoute(onVolver: () -> Unit, onNueva: (Int?) -> Unit) =
    CotizacionesScreen(onVolver = onVolver, onEditar = onNueva)
