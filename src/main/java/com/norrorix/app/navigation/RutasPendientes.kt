package com.norrorix.app.navigation

import androidx.compose.runtime.Composable
import com.norrorix.app.core.network.CuentaResumen
import com.norrorix.app.core.network.DomicilioResumen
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
internal fun DomiciliosRoute(
    onIrOrden: (DomicilioResumen) -> Unit,
    onNuevo: () -> Unit,
    onIrTab: (String) -> Unit,
    onCerrarSesion: () -> Unit,
) = PantallaEnConstruccion("Domicilios", onCerrarSesion)

@Composable
internal fun MostradorRoute(
    onIrOrden: (CuentaResumen) -> Unit,
    onNueva: () -> Unit,
    onIrTab: (String) -> Unit,
    onCerrarSesion: () -> Unit,
) = PantallaEnConstruccion("Mostrador", onCerrarSesion)

@Composable
internal fun PerfilRoute(onIrTab: (String) -> Unit, onCerrarSesion: () -> Unit) =
    PantallaEnConstruccion("Perfil", onCerrarSesion)

@Composable
internal fun DetalleMesaRoute(onVolver: () -> Unit, onIrOrden: (CuentaResumen) -> Unit) =
    PantallaEnConstruccion("Detalle de la mesa", onVolver)

@Composable
internal fun CotizacionesRoute(onVolver: () -> Unit, onNueva: (Int?) -> Unit) =
    PantallaEnConstruccion("Cotizaciones", onVolver)

@Composable internal fun DetalleCuentaRoute(onVolver: () -> Unit) = PantallaEnConstruccion("Detalle de la cuenta", onVolver)
@Composable internal fun DetalleDomicilioRoute(onVolver: () -> Unit) = PantallaEnConstruccion("Detalle del domicilio", onVolver)
@Composable internal fun ReporteCajaRoute(onVolver: () -> Unit) = PantallaEnConstruccion("Reporte de caja", onVolver)
@Composable internal fun TurnosCajaRoute(onVolver: () -> Unit) = PantallaEnConstruccion("Turnos de caja", onVolver)
@Composable internal fun CrearArticuloRoute(onVolver: () -> Unit) = PantallaEnConstruccion("Crear artículo", onVolver)
@Composable internal fun RolesEventosRoute(onVolver: () -> Unit) = PantallaEnConstruccion("Roles y eventos", onVolver)
@Composable internal fun CierresAutomaticosRoute(onVolver: () -> Unit) = PantallaEnConstruccion("Cierres automáticos", onVolver)
@Composable internal fun FlujoVentasRoute(onVolver: () -> Unit) = PantallaEnConstruccion("Flujo de ventas", onVolver)
@Composable internal fun ComandasDigitalesRoute(onVolver: () -> Unit) = PantallaEnConstruccion("Comandas digitales", onVolver)
@Composable internal fun GastosRoute(onVolver: () -> Unit) = PantallaEnConstruccion("Gastos", onVolver)
@Composable internal fun ConfiguracionRoute(onVolver: () -> Unit) = PantallaEnConstruccion("Configuración", onVolver)
@Composable internal fun EditorCotizacionRoute(onVolver: () -> Unit) = PantallaEnConstruccion("Cotización", onVolver)
@Composable internal fun CrearRecetaRoute(onVolver: () -> Unit) = PantallaEnConstruccion("Recetas", onVolver)
@Composable internal fun MovimientosArticulosRoute(onVolver: () -> Unit) = PantallaEnConstruccion("Movimientos de artículos", onVolver)
@Composable internal fun ReporteVentaArticulosRoute(onVolver: () -> Unit) = PantallaEnConstruccion("Venta de artículos", onVolver)
@Composable internal fun ReporteInventarioRoute(onVolver: () -> Unit) = PantallaEnConstruccion("Inventario", onVolver)
@Composable internal fun DevolucionCompraRoute(onVolver: () -> Unit) = PantallaEnConstruccion("Devolución de compra", onVolver)
@Composable internal fun CompraStandaloneRoute(onVolver: () -> Unit) = PantallaEnConstruccion("Compra", onVolver)
@Composable internal fun CuentasPorCobrarRoute(onVolver: () -> Unit) = PantallaEnConstruccion("Cuentas por cobrar", onVolver)
@Composable internal fun CuentasPorPagarRoute(onVolver: () -> Unit) = PantallaEnConstruccion("Cuentas por pagar", onVolver)
@Composable internal fun ReporteDevolucionesRoute(onVolver: () -> Unit) = PantallaEnConstruccion("Reporte de devoluciones", onVolver)
@Composable internal fun ReporteComprasRoute(onVolver: () -> Unit) = PantallaEnConstruccion("Reporte de compras", onVolver)
@Composable internal fun ReportePersonasRoute(onVolver: () -> Unit) = PantallaEnConstruccion("Reporte de personas", onVolver)
@Composable internal fun RegistrarPersonaRoute(onVolver: () -> Unit) = PantallaEnConstruccion("Registrar persona", onVolver)
@Composable internal fun ActualizarPersonaRoute(onVolver: () -> Unit) = PantallaEnConstruccion("Actualizar persona", onVolver)
@Composable internal fun ActualizarArticuloRoute(onVolver: () -> Unit) = PantallaEnConstruccion("Actualizar artículo", onVolver)
@Composable internal fun ReporteVentaRoute(onVolver: () -> Unit) = PantallaEnConstruccion("Reporte de ventas", onVolver)
