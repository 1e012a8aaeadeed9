package com.norrorix.app.navigation

import androidx.compose.runtime.Composable
import com.norrorix.app.ui.pantallas.PantallaEnConstruccion

// Destinos del grafo cuya pantalla aún no está en la app: cada uno muestra
// PantallaEnConstruccion con su título, con la misma forma de llamada que usa FiushNavGraph.
// Al llegar la pantalla de un destino, su función sale de este archivo.

@Composable internal fun EditorCotizacionRoute(onVolver: () -> Unit) = PantallaEnConstruccion("Cotización", onVolver)
