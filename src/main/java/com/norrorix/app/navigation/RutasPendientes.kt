package com.norrorix.app.navigation

import androidx.compose.runtime.Composable
import com.norrorix.app.core.network.DomicilioResumen
import com.norrorix.app.ui.pantallas.PantallaEnConstruccion

// Destinos del grafo cuya pantalla aún no está en la app: cada uno muestra
// PantallaEnConstruccion con su título, con la misma forma de llamada que usa FiushNavGraph.
// Al llegar la pantalla de un destino, su función sale de este archivo.

@Composable
internal fun DomiciliosRoute(
    onIrOrden: (DomicilioResumen) -> Unit,
    onNuevo: () -> Unit,
    onIrTab: (String) -> Unit,
    onCerrarSesion: () -> Unit,
) = PantallaEnConstruccion("Domicilios", onCerrarSesion)

@Composable internal fun DetalleDomicilioRoute(onVolver: () -> Unit) = PantallaEnConstruccion("Detalle del domicilio", onVolver)
@Composable internal fun ConfigurarMesasRoute(onVolver: () -> Unit) = PantallaEnConstruccion("Configurar mesas", onVolver)
@Composable internal fun EditorCotizacionRoute(onVolver: () -> Unit) = PantallaEnConstruccion("Cotización", onVolver)
