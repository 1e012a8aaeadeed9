/*
 * Walks the business sign-up from the login screen's link through its three steps and checks the
 * username and password rules on the last step. A helper fills the business and location steps and
 * stops once the account step's subtitle shows. The captcha runs in a WebView, and the test looks
 * up its JavaScript bridge through Robolectric and calls it directly. The app then returns to the
 * login with the new username, and the account is checked on the server and by logging in. A
 * rejected password must stop the flow before any WebView or server record exists.
 */
package com.norrorix.app.registro_negocio

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.norrorix.app.PruebaDeLaApp
import com.norrorix.app.R
import com.norrorix.app.feature.registro_negocio.PuenteCaptcha
import com.norrorix.stubs.ServidorNorrorix
import com.norrorix.stubs.negocioDeUsuario
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Business sign-up: three steps, the captcha's token, the new user on the login; username and password rules. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RegistroNegocioTest : PruebaDeLaApp() {

    /**
     * Finds the input by its label plus a set-text action, scrolls it into view and appends the
     * value.
     */
    private fun campo(etiqueta: Int, valor: String) =
        app.onNode(hasSetTextAction() and hasText(texto(etiqueta))).performScrollTo().performTextInput(valor)

    /**
     * onNodeWithText needs exactly one match, so the label must be unique on the current step.
     */
    private fun boton(etiqueta: Int) = app.onNodeWithText(texto(etiqueta)).performScrollTo().performClick()

    /** From the login's own link through the first two steps, to the account step. */
    private fun llegarAlPasoDeCuenta() {
        // Starts from the login screen without logging in, and waits for the sign-up link before
        // clicking it.
        app.esperar { hay(texto(R.string.login_negocio_boton_registro)) }
        app.onNodeWithText(texto(R.string.login_negocio_boton_registro)).performClick()
        // Each step is typed only after its title or subtitle shows, so input never lands on the
        // previous step's fields.
        app.esperar { rutaActual() == "Ruta: registro_negocio" && hay(texto(R.string.registro_paso_1_titulo)) }
        campo(R.string.registro_negocio_campo_negocio, "Panadería La Espiga")
        campo(R.string.registro_negocio_campo_nombre_completo, "Sofía Herrera")
        campo(R.string.registro_negocio_campo_documento, "1032456789")
        boton(R.string.registro_boton_siguiente)
        app.esperar { hay(texto(R.string.registro_paso_2_subtitulo)) }
        campo(R.string.registro_negocio_campo_departamento, "Antioquia")
        campo(R.string.registro_negocio_campo_ciudad, "Medellín")
        campo(R.string.registro_negocio_campo_direccion, "Calle 10 # 43-12")
        boton(R.string.registro_boton_siguiente)
        app.esperar { hay(texto(R.string.registro_paso_3_subtitulo)) }
    }

    /**
     * Searches the view tree depth-first and returns the first WebView found, or null when there
     * is none, as the rejected-password test expects.
     */
    private fun webView(v: View): WebView? = when (v) {
        is WebView -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { webView(v.getChildAt(it)) }
        else -> null
    }

    @Test
    fun registraUnNegocioYEntraConElUsuarioNuevo() {
        llegarAlPasoDeCuenta()
        campo(R.string.registro_negocio_campo_usuario, "sofia.espiga")
        // Availability is awaited before the rest is typed, so the check has answered for this
        // username.
        app.esperar { hay(texto(R.string.registro_usuario_disponible)) }
        campo(R.string.registro_negocio_campo_telefono, "3124567890")
        campo(R.string.registro_negocio_campo_correo, "sofia@laespiga.co")
        campo(R.string.registro_negocio_campo_contrasena, "Espiga.2024")
        campo(R.string.registro_negocio_campo_confirmacion, "Espiga.2024")
        boton(R.string.registro_negocio_boton_crear)

        // The captcha page does not run here: its bridge gets the token as the page would give it.
        var puente: PuenteCaptcha? = null
        // Polls until a WebView exists with the bridge registered under that name. The safe cast
        // yields null until then, which keeps the loop waiting.
        app.esperar {
            puente = webView(app.activity.window.decorView)?.let { shadowOf(it).getJavascriptInterface("FiushCaptcha") as PuenteCaptcha? }
            puente != null
        }
        // Calling onToken directly delivers the token that the page would post, and this completes
        // the sign-up.
        puente!!.onToken("token-de-prueba")

        // Back on the login, with the new username filled in.
        app.esperar { rutaActual() == "Ruta: login_negocio" && hay("sofia.espiga") }
        // The !! fails the test if the server has no user by that name. The returned pair is split
        // into the user and its business.
        val (usuario, negocio) = ServidorNorrorix.negocioDeUsuario("sofia.espiga")!!
        assertEquals("Panadería La Espiga" to "sofia@laespiga.co", negocio.nombre to usuario.email)
        // Only the password is typed, because the wait above showed that the new username is
        // already on screen.
        app.onNode(hasSetTextAction() and hasText(texto(R.string.login_negocio_campo_contrasena))).performTextInput("Espiga.2024")
        app.onNodeWithText(texto(R.string.login_negocio_boton_entrar)).performClick()
        // Reaching the lobby route shows that the chosen password logs in.
        app.esperar { rutaActual() == "Ruta: lobby" }
        // The profile and the renewal are the new business's: its name, plan and trial days.
        abrirRuta("perfil")
        app.esperar { hay("Panadería La Espiga") && hay("Basico") && hay("15 días restantes") }
        app.onNodeWithText("Renovar licencia").performScrollTo().performClick()
        app.esperar { hay("Plan Basico · 30 días") }
    }

    @Test
    fun unUsuarioTomadoOfreceLaSugerenciaYUnaContrasenaDebilNoSigue() {
        llegarAlPasoDeCuenta()
        campo(R.string.registro_negocio_campo_usuario, "admin")
        // A taken name shows both the taken message and a suggestion built from it.
        app.esperar { hay(texto(R.string.registro_usuario_tomado)) && hay(texto(R.string.registro_usuario_usar_sugerencia, "admin2")) }
        app.onNodeWithText(texto(R.string.registro_usuario_usar_sugerencia, "admin2")).performClick()
        // Taking the suggestion fills the field, and the availability check passes for it.
        app.esperar { hay("admin2") && hay(texto(R.string.registro_usuario_disponible)) }

        campo(R.string.registro_negocio_campo_telefono, "3124567890")
        campo(R.string.registro_negocio_campo_correo, "admin2@correo.co")
        // The password matches its confirmation, so the refusal that follows comes from the
        // password rules alone.
        campo(R.string.registro_negocio_campo_contrasena, "espiga 1")
        campo(R.string.registro_negocio_campo_confirmacion, "espiga 1")
        boton(R.string.registro_negocio_boton_crear)
        app.esperar { hay("La contraseña no cumple las reglas.") }
        // No captcha is asked for and nothing reaches the server.
        assertNull(webView(app.activity.window.decorView))
        assertNull(ServidorNorrorix.negocioDeUsuario("admin2"))
        // The creation step's waiting text is absent too.
        assertFalse(hay(texto(R.string.registro_espera_1)))
    }
}
