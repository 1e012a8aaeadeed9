/*
 * Defines the app's single navigation graph, which maps each string route to its screen, together
 * with the helpers those screens' callbacks use to move between routes. Every screen gets its
 * callbacks built from one shared NavHostController, and a few also get the composition's
 * coroutine scope. Main tabs are entered through navegarATab, which saves and restores each tab's
 * stack, while Lobby options pass through irAOpcion, which turns option keys into routes. Logout
 * and entering a tenant both discard the saved tab states with olvidarPestanas, so no tab restores
 * screens from a previous session or business.
 */
package com.norrorix.app.navigation

import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.norrorix.app.core.network.AuthApi
import com.norrorix.app.feature.comandas_digitales.ComandasDigitalesScreen
import com.norrorix.app.feature.configuracion.ConfiguracionScreen
import com.norrorix.app.feature.gastos.GastosScreen
import com.norrorix.app.core.push.PushNotificaciones
import com.norrorix.app.feature.movimientos_articulos.MovimientosArticulosScreen
import com.norrorix.app.feature.reporte_venta.ReporteVentaScreen
import com.norrorix.app.feature.reporte_venta_articulos.ReporteVentaArticulosScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Grafo de navegación principal de la app. */
@Composable
fun FiushNavGraph(
    startDestination: String = "login_negocio",
    navController: NavHostController = rememberNavController(),
) {
    // The scope belongs to this composable and is cancelled when the graph leaves composition,
    // which also cancels any logout coroutine still running from it.
    val scope = rememberCoroutineScope()
    // All four transitions are None, so every change of screen, Back included, happens instantly
    // with no animation.
    NavHost(
        navController = navController,
        startDestination = startDestination,
        enterTransition = { EnterTransition.None },
        exitTransition = { ExitTransition.None },
        popEnterTransition = { EnterTransition.None },
        popExitTransition = { ExitTransition.None },
    ) {
        // Login is the default start destination, and navegarATab pops only down to the start
        // destination without removing it. A successful login therefore leaves this entry under
        // the first tab.
        composable("login_negocio") {
            LoginRoute(
                entrada = it,
                onLoginExitoso = { tab -> navegarATab(navController, tab) },
                onIrRegistro = { navController.navigate("registro_negocio") },
                onIrPlataforma = { navController.navigate("panel_plataforma") },
            )
        }
        // RegistroNegocioRoute(navController) is called with the controller and returns content
        // that is then invoked with the composable's scope and back-stack entry. The later "(this,
        // it)" routes follow the same two-step shape.
        composable("registro_negocio") { RegistroNegocioRoute(navController)(this, it) }
        // Entering a tenant clears the saved tab states before going to the lobby as a tab, so the
        // lobby opens fresh instead of restoring a stack saved under another business.
        composable("panel_plataforma") {
            PanelPlataformaRoute(
                onVolver = { navController.popBackStack() },
                onCerrarSesion = { cerrarSesionYVolverALogin(scope, navController) },
                onEntrarATenant = { olvidarPestanas(navController); navegarATab(navController, FiushRutas.LOBBY) },
            )
        }
        // An unrecognised Lobby option falls through irAOpcion to the under-construction screen
        // titled "Opción del Lobby". A table opens through the route FiushRutas builds from its
        // id.
        composable("lobby") {
            LobbyMesasRoute(
                onOpcion = { opcion -> irAOpcion(navController, opcion, "Opción del Lobby") },
                onIrMesa = { mesa -> navController.navigate(FiushRutas.detalleMesa(mesa.id)) },
                onIrTab = { tab -> navegarATab(navController, tab) },
                onCerrarSesion = { cerrarSesionYVolverALogin(scope, navController) },
                navController = navController,
            )
        }
        // Domicilios and mostrador also receive the coroutine scope, unlike the other
        // factory-style routes, which receive only the controller.
        composable("domicilios") { DomiciliosEntrada(navController, scope)(this, it) }
        composable("mostrador") {
            MostradorEntrada(navController, scope)(this, it)
        }
        composable("perfil") {
            PerfilRoute(
                onIrTab = { tab -> navegarATab(navController, tab) },
                onCerrarSesion = { cerrarSesionYVolverALogin(scope, navController) },
                navController = navController,
            )
        }
        // mesaId is a required path segment, so this route matches only when an id follows
        // "detalle_mesa/". The screen reads the id from the entry it receives.
        composable(
            route = "detalle_mesa/{mesaId}",
            arguments = listOf(navArgument("mesaId") { type = NavType.StringType }),
        ) {
            DetalleMesaRoute(
                entrada = it,
                onVolver = { navController.popBackStack() },
                onIrOrden = { orden -> navController.navigate(FiushRutas.detalleCuenta(orden.id)) },
            )
        }
        // A shift is opened by pushing turnos_caja on top of this account, so Back from the shift
        // screen returns here.
        composable(
            route = "detalle_cuenta/{cuentaId}",
            arguments = listOf(navArgument("cuentaId") { type = NavType.StringType }),
        ) {
            DetalleCuentaRoute(
                entrada = it,
                onVolver = { navController.popBackStack() },
                onAbrirTurno = { navController.navigate("turnos_caja") },
            )
        }
        composable(
            route = "detalle_domicilio/{domicilioId}",
            arguments = listOf(navArgument("domicilioId") { type = NavType.StringType }),
        ) {
            DetalleDomicilioRoute(entrada = it, onVolver = { navController.popBackStack() })
        }
        composable("reporte_caja") {
            ReporteCajaRoute(navController)(this, it)
        }
        composable("turnos_caja") {
            TurnosCajaRoute(navController)(this, it)
        }
        composable("crear_articulo") {
            CrearArticuloRoute(navController)(this, it)
        }
        composable("configurar_mesas") {
            ConfigurarMesasRoute(navController)(this, it)
        }
        composable("roles_eventos") {
            RolesEventosRoute(navController)(this, it)
        }
        composable("cierres_automaticos") {
            CierresAutomaticosRoute(navController)(this, it)
        }
        composable("flujo_ventas") {
            FlujoVentasRoute(navController)(this, it)
        }
        composable("comandas_digitales") {
            ComandasDigitalesScreen(onVolver = { navController.popBackStack() })
        }
        composable("gastos") {
            GastosScreen(onVolver = { navController.popBackStack() })
        }
        composable("configuracion") {
            ConfiguracionScreen(onVolver = { navController.popBackStack() })
        }
        composable("cotizaciones") {
            CotizacionesRoute(
                onVolver = { navController.popBackStack() },
                onNueva = { id -> navController.navigate(FiushRutas.editorCotizacion(id)) },
            )
        }
        // Query-style arguments are optional. Navigating to plain "editor_cotizacion" hands the
        // screen the string "-1", and the same default applies to the other "?id=" routes below.
        composable(
            route = "editor_cotizacion?id={cotizacionId}",
            arguments = listOf(navArgument("cotizacionId") { type = NavType.StringType; defaultValue = "-1" }),
        ) {
            EditorCotizacionRoute(entrada = it, onVolver = { navController.popBackStack() })
        }

        composable(
            route = "crear_recetas?id={articuloId}",
            arguments = listOf(navArgument("articuloId") { type = NavType.StringType; defaultValue = "-1" }),
        ) {
            CrearRecetaRoute(entrada = it, onVolver = { navController.popBackStack() })
        }
        composable("movimientos_articulos") {
            MovimientosArticulosScreen(onVolver = { navController.popBackStack() })
        }
        composable("reporte_venta_articulos") {
            ReporteVentaArticulosScreen(onVolver = { navController.popBackStack() }, onEditarArticulo = { navController.navigate(FiushRutas.actualizarArticulo(it)) })
        }
        // bajoMinimo is declared as a string defaulting to "false", not as a boolean, so the
        // screen receives text it must interpret itself.
        composable(
            route = "reporte_inventario?minimo={bajoMinimo}",
            arguments = listOf(navArgument("bajoMinimo") { type = NavType.StringType; defaultValue = "false" }),
        ) {
            ReporteInventarioRoute(
                entrada = it,
                onVolver = { navController.popBackStack() },
                onEditar = { id -> navController.navigate(FiushRutas.actualizarArticulo(id)) },
            )
        }
        composable("devolucion_compra") {
            DevolucionCompraRoute(onVolver = { navController.popBackStack() }, onAbrirTurno = CompraOnTurnosCaja(navController))
        }
        composable("compra") {
            CompraRoute(navController)(this, it)
        }
        composable("reporte_cuentas_por_cobrar") { ReporteCuentasPorCobrarRoute(navController)(this, it) }
        composable("reporte_cuentas_por_pagar") { ReporteCuentasPorPagarRoute(navController)(this, it) }
        composable("reporte_devoluciones") { ReporteDevolucionesRoute(navController)(this, it) }
        composable("reporte_compras") { ReporteComprasRoute(navController)(this, it) }
        composable("reporte_personas") { ReportePersonasRoute(navController)(this, it) }
        composable("registrar_persona") { RegistrarPersonaRoute(onVolver = { navController.popBackStack() }) }
        composable(
            route = "actualizar_persona?id={personaId}",
            arguments = listOf(navArgument("personaId") { type = NavType.StringType; defaultValue = "-1" }),
        ) { ActualizarPersonaRoute(it, onVolver = { navController.popBackStack() }) }
        composable(
            route = "actualizar_articulo?id={articuloId}",
            arguments = listOf(navArgument("articuloId") { type = NavType.StringType; defaultValue = "-1" }),
        ) { ActualizarArticuloRoute(entrada = it, onVolver = { navController.popBackStack() }) }
        // ventaId is read straight from the entry's arguments and passed on. With no query it is
        // "-1", and it is typed nullable because getString may return null.
        composable(
            route = "reporte_venta?venta={ventaId}",
            arguments = listOf(navArgument("ventaId") { type = NavType.StringType; defaultValue = "-1" }),
        ) { ReporteVentaScreen(onVolver = { navController.popBackStack() }, ventaId = it.arguments?.getString("ventaId")) }
        // The title travels as a path segment, and irAOpcion sends every unmatched option here
        // with the title its caller supplied.
        composable(
            route = "en_construccion/{titulo}",
            arguments = listOf(navArgument("titulo") { type = NavType.StringType }),
        ) {
            ConstruccionEntrada(navController)(this, it)
        }
    }
}

/** Olvida el aparato y cierra la sesión ignorando sus errores, y vuelve al login. */
internal fun cerrarSesionYVolverALogin(scope: CoroutineScope, navController: NavHostController) {
    // Each step swallows its own failure, so a failed device removal still lets logout run, and
    // navigation to login always happens, on the main thread whatever dispatcher the scope carries.
    scope.launch(Dispatchers.Main) {
        runCatching { PushNotificaciones.olvidarAparato() }
        runCatching { AuthApi.cerrarSesion() }
        // The whole back stack is removed (also when the session started on the lobby, with no
        // login entry under it), so Back cannot return to the session's screens.
        navController.navigate("login_negocio") {
            popUpTo(navController.graph.id) { inclusive = true }
        }
        // Clearing runs after the navigation to login. Tab stacks saved earlier by navegarATab
        // would otherwise be restored on the next login's first tab visit.
        olvidarPestanas(navController)
    }
}

/** Descarta las pestañas guardadas: su estado es de la sesión y el negocio en que se hicieron. */
internal fun olvidarPestanas(navController: NavHostController) =
    listOf(FiushRutas.LOBBY, FiushRutas.MOSTRADOR, FiushRutas.DOMICILIOS, FiushRutas.PERFIL)
        .forEach { navController.clearBackStack(it) }

/** Navega a una pestaña principal conservando y restaurando su estado. */
internal fun navegarATab(navController: NavHostController, route: String) {
    navController.navigate(route) {
        // Everything above the start destination is popped with its state saved, so tabs never
        // pile up. For example, with the stack login, lobby, detalle_mesa/5, moving to mostrador
        // leaves login, mostrador, and returning to the lobby restores lobby, detalle_mesa/5.
        popUpTo(navController.graph.findStartDestination().id) { saveState = true }
        // If the target tab is already on top, no second copy is pushed.
        launchSingleTop = true
        restoreState = true
    }
}

/**
 * Translates a Lobby option key into a route, pushing it on top of the current screen, so Back
 * returns to the Lobby. Several keys differ from their routes: "configuraciones" opens
 * configuracion, "crear_articulos" opens crear_articulo, and "cuentas_por_cobrar" and
 * "cuentas_por_pagar" open their reporte_ routes. A null or unmatched key opens the
 * under-construction screen with titulo.
 */
internal fun irAOpcion(navController: NavHostController, opcion: String?, titulo: String) {
    // Keys whose routes take query arguments are built through FiushRutas with no argument,
    // leaving the id to the route's default.
    when (opcion) {
        "reporte_personas" -> navController.navigate("reporte_personas")
        "roles_eventos" -> navController.navigate("roles_eventos")
        "configurar_mesas" -> navController.navigate("configurar_mesas")
        "registrar_persona" -> navController.navigate("registrar_persona")
        "cuentas_por_cobrar" -> navController.navigate("reporte_cuentas_por_cobrar")
        "movimientos_articulos" -> navController.navigate("movimientos_articulos")
        "compra" -> navController.navigate("compra")
        "gastos" -> navController.navigate("gastos")
        "crear_recetas" -> navController.navigate(FiushRutas.crearRecetas())
        "reporte_venta_articulos" -> navController.navigate("reporte_venta_articulos")
        "reporte_ventas" -> navController.navigate(FiushRutas.reporteVenta())
        "devolucion_compra" -> navController.navigate("devolucion_compra")
        "cierres_automaticos" -> navController.navigate("cierres_automaticos")
        "reporte_compras" -> navController.navigate("reporte_compras")
        "actualizar_persona" -> navController.navigate(FiushRutas.actualizarPersona())
        "reporte_caja" -> navController.navigate("reporte_caja")
        "cotizaciones" -> navController.navigate("cotizaciones")
        "comandas_digitales" -> navController.navigate("comandas_digitales")
        "configuraciones" -> navController.navigate("configuracion")
        "actualizar_articulo" -> navController.navigate(FiushRutas.actualizarArticulo())
        "reporte_inventario" -> navController.navigate(FiushRutas.reporteInventario())
        "reporte_devoluciones" -> navController.navigate("reporte_devoluciones")
        "flujo_ventas" -> navController.navigate("flujo_ventas")
        "crear_articulos" -> navController.navigate("crear_articulo")
        "cuentas_por_pagar" -> navController.navigate("reporte_cuentas_por_pagar")
        "turnos_caja" -> navController.navigate("turnos_caja")
        else -> navController.navigate(FiushRutas.enConstruccion(titulo))
    }
}
