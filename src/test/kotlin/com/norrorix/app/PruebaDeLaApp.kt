package com.norrorix.app

import android.content.Intent
import androidx.annotation.StringRes
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.norrorix.app.core.network.FiushHttpClient
import org.junit.Rule
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** A test that drives MainActivity as a user would: log in, reach a screen, type and tap. */
abstract class PruebaDeLaApp : PruebaConServidor() {
    @get:Rule(order = 1)
    val app = createAndroidComposeRule<MainActivity>()

    protected fun texto(@StringRes id: Int, vararg args: Any) = app.activity.getString(id, *args)

    protected fun hay(valor: String, substring: Boolean = false) =
        app.onAllNodes(hasText(valor, substring = substring)).fetchSemanticsNodes().isNotEmpty()

    /** Waits until the app's calls to a path holding [ruta] have answered and the answers reached the screen's state. */
    protected fun dejarLlegarRespuestas(ruta: String) {
        app.esperar { FiushHttpClient.obtenerCliente().dispatcher.runningCalls().none { ruta in it.request().url.encodedPath } }
        // The answer is read off the main thread and handed back to it afterwards.
        Thread.sleep(200)
        app.esperar { true }
    }

    protected fun rutaActual() = ShadowLog.getLogsForTag("NorrorixApp").lastOrNull()?.msg

    protected fun escribir(etiqueta: String, valor: String) =
        app.onNode(hasSetTextAction() and hasText(etiqueta)).performTextInput(valor)

    protected fun entrar(usuario: String, contrasena: String) {
        app.esperar { hay(texto(R.string.login_negocio_titulo)) }
        escribir(texto(R.string.login_negocio_campo_usuario), usuario)
        escribir(texto(R.string.login_negocio_campo_contrasena), contrasena)
        app.onNodeWithText(texto(R.string.login_negocio_boton_entrar)).performClick()
    }

    /** Logs in as the seeded administrator and waits for the lobby. */
    protected fun entrarComoAdmin() {
        entrar("admin", "admin123")
        app.esperar { rutaActual() == "Ruta: lobby" }
    }

    /**
     * Opens [ruta] through the app's own entry: MainActivity's extra destino_al_abrir on a new intent.
     * The new intent copies the launching one (action, categories), because ActivityScenario follows
     * its activity by that intent: another one would leave the rule's close() waiting forever.
     */
    protected fun abrirRuta(ruta: String) {
        val intent = Intent(app.activity.intent).putExtra(MainActivity.EXTRA_DESTINO_AL_ABRIR, ruta)
        app.runOnUiThread {
            ReflectionHelpers.callInstanceMethod<Unit>(app.activity, "onNewIntent", ClassParameter.from(Intent::class.java, intent))
        }
        app.esperar { rutaActual()?.removePrefix("Ruta: ")?.substringBefore('/')?.substringBefore('?') == ruta.substringBefore('/').substringBefore('?') }
    }
}
