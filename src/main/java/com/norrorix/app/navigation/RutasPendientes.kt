package com.norrorix.app.navigation

import androidx.compose.runtime.Composable
import com.norrorix.app.core.network.MesaResumen
import com.norrorix.app.ui.pantallas.PantallaEnConstruccion

// Destinos del grafo cuya pantalla aún no está en la app: cada uno muestra
// PantallaEnConstruccion con su título, con la misma forma de llamada que usa FiushNavGraph.
// Al llegar la pantalla de un destino, su función sale de este archivo.

@Composable
internal fun RegistroRoute(onRegistrado: (String) -> Unit, onVolver: () -> Unit) =
    PantallaEnConstruccion("Registro de negocio", onVolver)

@Composable
internal fun PanelPlataformaRoute(onVolver: () -> Unit, onCerrarSesion: () -> Unit) =
    PantallaEnConstruccion("Panel de la plataforma", onCerrarSesion)

@Composable
internal fun LobbyMesasRoute(
    onOpcion: (String?) -> Unit,
    onIrMesa: (MesaResumen) -> Unit,
    onIrTab: (String) -> Unit,
    onCerrarSesion: () -> Unit,
) = PantallaEnConstruccion("Lobby", onCerrarSesion)

@Composable
internal fun PerfilRoute(onIrTab: (String) -> Unit, onCerrarSesion: () -> Unit) =
    PantallaEnConstruccion("Perfil", onCerrarSesion)

@Composable
internal fun CotizacionesRoute(onVolver: () -> Unit, onNueva: (Int?) -> Unit) =
    PantallaEnConstruccion("Cotizaciones", onVolver)

@Composable internal fun ConfigurarMesasRoute(onVolver: () -> Unit) = PantallaEnConstruccion("Configurar mesas", onVolver)
@Composable internal fun EditorCotizacionRoute(onVolver: () -> Unit) = PantallaEnConstruccion("Cotización", onVolver)
@Composable internal fun CrearRecetaRoute(onVolver: () -> Unit) = PantallaEnConstruccion("Recetas", onVolver)
@Composable internal fun ReportePersonasRoute(onVolver: () -> Unit) = PantallaEnConstruccion("Reporte de personas", onVolver)
@Composable internal fun RegistrarPersonaRoute(onVolver: () -> Unit) = PantallaEnConstruccion("Registrar persona", onVolver)
@Composable internal fun ActualizarPersonaRoute(onVolver: () -> Unit) = PantallaEnConstruccion("Actualizar persona", onVolver)
