/*
 * Drives the lobby of MainActivity through the Compose rule `app` from PruebaDeLaApp, and checks
 * what shows on screen, the route label ("Ruta: …") and the state kept by ServidorNorrorix. Most
 * tests start with alLobby, which logs in and closes the tutorial and the no-shift modal. Changes
 * made "elsewhere" go through OtroAparato, which calls the same server over HTTP with its own
 * session cookie. argumentosDeNavegacion reads the activity's saved state to get at navigation
 * arguments that the route label does not show. The @Before hook resets GestorTurnoCaja, so each
 * test sees the shift modal again.
 */
package com.norrorix.app.feature.lobby

import android.os.Bundle
import android.os.Parcelable
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.norrorix.app.PruebaDeLaApp
import com.norrorix.app.R
import com.norrorix.app.core.turnos.GestorTurnoCaja
import com.norrorix.stubs.ServidorNorrorix
import com.norrorix.stubs.mesasDelPiso
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** The lobby through MainActivity: floors and tables, table detail, options, live updates, no-shift notice, logout. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LobbyTest : PruebaDeLaApp() {

    // The shift modal's "ignored in this session" flag lives in a singleton that login does not reset.
    @Before
    fun olvidarElModalDeTurno() = GestorTurnoCaja.reiniciarSesion()

    @Test
    fun trasEntrarMuestraLosPisosConSusMesasYCambiaDePiso() {
        alLobby()
        // The assertions here expect the seeded data to put tables 1–4 on "Salón principal" and
        // 5–7 on "Terraza".
        app.esperar { hay("Salón principal") && hay("Terraza") && hay("4") }
        assertTrue(hay("1") && hay("2") && hay("3"))
        // Table 5 belongs to Terraza, so its absence shows that only the selected floor's tables
        // are drawn.
        assertFalse(hay("5"))
        app.onNodeWithText("Terraza").performClick()
        app.esperar { hay("5") && hay("6") && hay("7") }
        // Table 1 disappears after the switch, so the grid is replaced by the new floor's tables
        // rather than added to.
        assertFalse(hay("1"))
    }

    @Test
    fun tocarUnaMesaAbreSuDetallePorSuIdYNoPorSuNumero() {
        // Another device leaves a table whose id (8) is not its number (7).
        OtroAparato().apply {
            // Both requests run before login, so the lobby's first load already holds the table
            // whose id and number differ.
            pedir("DELETE", "/api/lobby/mesas/7")
            pedir("POST", "/api/lobby/mesas", """{"piso_id":1,"capacidad":4}""")
        }
        alLobby()
        app.esperar { hay("7") }
        app.onNodeWithText("7").performClick()
        // The route label shows the pattern with its placeholder, not the value, so the real
        // argument is read from the saved state below.
        app.esperar { rutaActual() == "Ruta: detalle_mesa/{mesaId}" && hay("Mesa 7") }
        // A single "8" means exactly one back-stack entry carries mesaId, and it holds the id, not
        // the shown number 7.
        assertEquals(listOf("8"), argumentosDeNavegacion("mesaId"))
    }

    @Test
    fun unaOpcionDelMenuLlevaASuRutaYLaQueNoTieneRutaAlAvisoDeConstruccion() {
        alLobby()
        // The options search filters the menu so that the wanted entry is the one on screen before
        // it is tapped.
        abrirOpciones("turnos")
        app.onNodeWithText(texto(R.string.opciones_turnos_caja)).performClick()
        app.esperar { rutaActual() == "Ruta: turnos_caja" && hay("Turnos de caja") }
        // Back is sent on the UI thread because OnBackPressedDispatcher is meant to be used from
        // the main thread.
        app.activity.runOnUiThread { app.activity.onBackPressedDispatcher.onBackPressed() }
        app.esperar { rutaActual() == "Ruta: lobby" && hay("Salón principal") }
        abrirOpciones("impresiones")
        app.onNodeWithText(texto(R.string.opciones_configurar_impresiones)).performClick()
        // The printing option has no route of its own, so it lands on the under-construction
        // screen, which shows the title it is given.
        app.esperar { rutaActual() == "Ruta: en_construccion/{titulo}" && hay("Opción del Lobby") }
    }

    @Test
    fun laPestanaDeDomiciliosLlevaASuRuta() {
        alLobby()
        app.onNode(hasText(texto(R.string.lobby_domicilios))).performClick()
        app.esperar { rutaActual() == "Ruta: domicilios" }
    }

    @Test
    fun unaMesaCreadaEnOtroAparatoApareceSola() {
        alLobby()
        app.esperar { hay("4") }
        // Table 8 is checked as absent first, so its later appearance can only come from the table
        // created below.
        assertFalse(hay("8"))
        OtroAparato().pedir("POST", "/api/lobby/mesas", """{"piso_id":1,"capacidad":2}""")
        // The new table reaches the lobby through the events long-poll, whose windows may take a while.
        app.esperar(60_000) { hay("8") }
        // The server side agrees: the 4 seeded tables plus the new one make 5 on that floor.
        assertEquals(5, ServidorNorrorix.mesasDelPiso("Salón principal")?.size)
    }

    @Test
    fun sinTurnoAvisaConModalYFranjaYConTurnoNo() {
        // Uses entrarComoAdmin rather than alLobby, so the no-shift modal stays open and can be
        // tested.
        entrarComoAdmin()
        cerrarTutorial()
        app.esperar { hay("Sin turno de caja") }
        // The modal's button takes the user to the cash shifts.
        app.onNodeWithText("Abrir caja").performClick()
        app.esperar { rutaActual() == "Ruta: turnos_caja" }
        app.activity.runOnUiThread { app.activity.onBackPressedDispatcher.onBackPressed() }
        // The banner is matched as a substring because its sentence goes on past this text; the
        // modal does not come back in the same session.
        app.esperar { rutaActual() == "Ruta: lobby" && hay("No hay un turno de caja abierto", substring = true) }
        assertFalse(hay("Sin turno de caja"))
    }

    @Test
    fun conTurnoAbiertoNoHayAvisoDeTurno() {
        // The shift is opened before login, so the lobby's first check already finds it.
        ServidorNorrorix.abrirTurno()
        entrarComoAdmin()
        cerrarTutorial()
        app.esperar { hay("Salón principal") }
        assertFalse(hay("Sin turno de caja") || hay("No hay un turno de caja abierto", substring = true))
    }

    @Test
    fun cerrarSesionVuelveAlLoginSinNadaDebajo() {
        alLobby()
        app.onNode(hasContentDescription("Opciones")).performClick()
        app.onNodeWithText("Cerrar sesión").performClick()
        app.esperar { rutaActual() == "Ruta: login_negocio" && hay(texto(R.string.login_negocio_boton_entrar)) }
        // No session is left open on the server, so the logout reached it and did not only clear
        // the app.
        assertEquals(0, ServidorNorrorix.sesionesAbiertas())
        // Nothing is left under the login for Back to return to: Back would leave the app.
        assertFalse(app.activity.onBackPressedDispatcher.hasEnabledCallbacks())
    }

    private fun cerrarTutorial() {
        // The first-visit tutorial shows after every login in these tests, so it is dismissed each
        // time.
        app.esperar { hay("¡Entendido! Explorar Lobby") }
        app.onNodeWithText("¡Entendido! Explorar Lobby").performClick()
    }

    /** Logs in as the administrator and closes the first-visit tutorial and the no-shift modal. */
    private fun alLobby() {
        entrarComoAdmin()
        cerrarTutorial()
        // "Ahora no" dismisses the no-shift modal, so alLobby only works when no shift is open:
        // with one open it waits for a button that never shows.
        app.esperar { hay("Ahora no") }
        app.onNodeWithText("Ahora no").performClick()
        // Waiting for the button to be gone ensures the modal has closed before any tap meant for
        // the lobby behind it.
        app.esperar { !hay("Ahora no") && hay("Salón principal") }
    }

    private fun abrirOpciones(busqueda: String) {
        app.onNode(hasContentDescription("Opciones")).performClick()
        app.esperar { hay("Cerrar sesión") }
        // onNode needs exactly one match, so the search field must be the only text input on
        // screen at this point.
        app.onNode(hasSetTextAction()).performTextInput(busqueda)
    }

    /** The values of the navigation argument [clave] in the back stack, read from the activity's saved state. */
    private fun argumentosDeNavegacion(clave: String): List<String> {
        // onSaveInstanceState is protected, so it is called by reflection on the UI thread. The
        // navigation state the activity saves ends up in this Bundle.
        val estado = Bundle()
        app.runOnUiThread {
            ReflectionHelpers.callInstanceMethod<Unit>(app.activity, "onSaveInstanceState", ClassParameter.from(Bundle::class.java, estado))
        }
        val hallados = mutableListOf<String>()
        // Walks the saved state depth-first and keeps every String stored under key [clave]. It
        // goes down into nested Bundles, Iterables and Arrays, and into the Bundle-typed fields of
        // Parcelables, so back-stack entries saved as Parcelables are searched too.
        fun buscar(valor: Any?) {
            when (valor) {
                is Bundle -> valor.keySet().forEach { k ->
                    @Suppress("DEPRECATION") val v = valor.get(k)
                    // A key that matches but holds something other than a String is searched into
                    // instead of collected.
                    if (k == clave && v is String) hallados += v else buscar(v)
                }
                is Iterable<*> -> valor.forEach { buscar(it) }
                is Array<*> -> valor.forEach { buscar(it) }
                is Parcelable -> valor.javaClass.declaredFields.filter { it.type == Bundle::class.java }
                    .forEach { it.isAccessible = true; buscar(it.get(valor)) }
            }
        }
        buscar(estado)
        return hallados
    }

    /** Another device of the business: its own session and client id, over HTTP. */
    private class OtroAparato {
        private val base = System.getProperty("norrorix.base_url")
        private var cookie: String? = null

        init {
            // Logging in from init makes every instance hold its own session cookie before any
            // other request.
            pedir("POST", "/api/login", """{"username":"admin","password":"admin123"}""")
        }

        fun pedir(metodo: String, ruta: String, cuerpo: String? = null): JSONObject {
            val c = URL(base + ruta).openConnection() as HttpURLConnection
            c.requestMethod = metodo
            // Every request carries this fixed client id, which is not the app's own.
            c.setRequestProperty("X-Client-Id", "otro-aparato")
            cookie?.let { c.setRequestProperty("Cookie", it) }
            if (cuerpo != null) {
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                c.outputStream.use { it.write(cuerpo.toByteArray()) }
            }
            val status = c.responseCode
            // Only the name=value part of Set-Cookie is kept, without its attributes. Each
            // response that sets a cookie replaces the stored one.
            c.getHeaderField("Set-Cookie")?.let { cookie = it.substringBefore(';') }
            // Status 400 and above is read from errorStream, since reading inputStream throws for
            // those statuses. The body must be JSON either way.
            val respuesta = JSONObject((if (status < 400) c.inputStream else c.errorStream).bufferedReader().readText())
            // The test fails with the full body as its message unless the response has "ok" set to
            // true.
            assertTrue(respuesta.toString(), respuesta.optBoolean("ok"))
            return respuesta
        }
    }
}
