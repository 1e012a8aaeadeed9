package com.norrorix.app

import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.norrorix.app.core.moneda.Moneda
import com.norrorix.app.core.network.AuthApi
import com.norrorix.app.core.network.CatalogoArticulos
import com.norrorix.app.core.network.CatalogoClientes
import com.norrorix.app.core.network.LobbyPrecargado
import com.norrorix.app.core.push.AsegurarNotificaciones
import com.norrorix.app.core.turnos.GestorTurnoCaja
import com.norrorix.app.navigation.FiushNavGraph
import com.norrorix.app.navigation.FiushRutas
import com.norrorix.app.ui.arranque.LineaArranque
import com.norrorix.app.ui.arranque.PantallaArranque
import com.norrorix.app.ui.theme.NorrorixTheme

/**
 * Raíz de la app: mientras se resuelve a dónde entrar muestra la pantalla de arranque; con
 * sesión abierta precarga lo mismo que el login y abre el lobby, sin sesión abre el login.
 */
@Composable
fun NorrorixApp(destinoAlAbrir: String?, alAplicarDestino: () -> Unit) {
    NorrorixTheme {
        var estado by remember { mutableStateOf<ArranqueEstado>(ArranqueEstado.Resolviendo) }
        val lineas = remember { mutableStateListOf<LineaArranque>() }
        // Cada reintento vuelve a resolver el arranque desde el principio.
        var intento by remember { mutableIntStateOf(0) }
        LaunchedEffect(intento) {
            lineas.clear()
            estado = ArranqueEstado.Resolviendo
            estado = resolverArranque(RegistroArranque(lineas))
        }

        when (val actual = estado) {
            is ArranqueEstado.Listo -> {
                val navController = rememberNavController()
                FiushNavGraph(startDestination = actual.destino, navController = navController)
                // Cada pantalla a la que se llega queda en el log.
                val entrada by navController.currentBackStackEntryAsState()
                LaunchedEffect(entrada) { entrada?.destination?.route?.let { Log.i(TAG, "Ruta: $it") } }
                // Ruta pedida al abrir (p. ej. desde un aviso): se aplica una vez y se consume.
                LaunchedEffect(destinoAlAbrir) {
                    if (destinoAlAbrir != null) {
                        navController.navigate(destinoAlAbrir)
                        alAplicarDestino()
                    }
                }
                AsegurarNotificaciones()
            }
            else -> PantallaArranque(
                lineas = lineas,
                fallo = actual == ArranqueEstado.SinConexion,
                onReintentar = { intento++ },
            )
        }
    }
}

private const val TAG = "NorrorixApp"

/** Consulta la sesión y, si está abierta, precarga lo que el login precarga. */
private suspend fun resolverArranque(registro: RegistroArranque): ArranqueEstado {
    registro.empezar(R.string.arranque_paso_sesion)
    val sesion = AuthApi.estadoSesion()
    if (sesion !is AuthApi.EstadoSesion.Abierta) {
        if (sesion == AuthApi.EstadoSesion.Cerrada) return ArranqueEstado.Listo(FiushRutas.LOGIN)
        registro.fallar(R.string.arranque_paso_sesion_fallo)
        return ArranqueEstado.SinConexion
    }
    registro.terminar(R.string.arranque_paso_sesion_lista, arrayOf(sesion.datos.negocioNombre.orEmpty()))
    if (sesion.datos.esPlataformaSinNegocio) return ArranqueEstado.Listo(FiushRutas.PANEL_PLATAFORMA)

    var paso = R.string.arranque_paso_catalogo_fallo
    return try {
        registro.empezar(R.string.arranque_paso_catalogo)
        registro.terminar(R.string.arranque_paso_catalogo_listo, arrayOf(CatalogoArticulos.cargar()))
        // Como en el login, un fallo de las mesas no detiene el arranque.
        registro.empezar(R.string.arranque_paso_mesas)
        val pisos = runCatching { LobbyPrecargado.cargar() }.getOrNull()
        registro.terminar(R.string.arranque_paso_mesas_listo, arrayOf(pisos?.size ?: 0, pisos?.sumOf { it.mesas.size } ?: 0))
        paso = R.string.arranque_paso_moneda_fallo
        registro.empezar(R.string.arranque_paso_moneda)
        Moneda.cargar()
        CatalogoClientes.precargar()
        registro.terminar(R.string.arranque_paso_moneda_lista, emptyArray())
        val turnoAbierto = runCatching { GestorTurnoCaja.verificarTurno(true) }.getOrDefault(false)
        registro.anotar(
            if (turnoAbierto) R.string.arranque_paso_turno_abierto else R.string.arranque_paso_sin_turno,
            emptyArray(),
        )
        ArranqueEstado.Listo(FiushRutas.LOBBY)
    } catch (e: Exception) {
        registro.fallar(paso)
        ArranqueEstado.SinConexion
    }
}
