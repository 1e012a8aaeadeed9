/*
 * Drives the login form from a fresh start with the seeded users and checks where each one lands.
 * A valid admin reaches the lobby, and a wrong password brings back the form with the server's
 * message. The cashier is asked for a second-factor code, and the platform user without a business
 * goes to the platform panel.
 */
package com.norrorix.app

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.norrorix.app.core.network.Permisos
import com.norrorix.stubs.ServidorNorrorix
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/** The start and the login, through MainActivity as the app joins itself, against the stand-in server. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ArranqueYLoginTest : PruebaDeLaApp() {
    @Test
    fun sinSesionArrancaEnElLoginYConUsuarioValidoLlegaAlLobby() {
        entrar("admin", "admin123")
        app.esperar { rutaActual() == "Ruta: lobby" && hay("Salón principal") }
        // The login stored the session's permissions and the server holds the session.
        assertTrue(Permisos.puede("reporte_ventas_ver"))
        // Exactly one open session on the server shows the login went through, since estadoFresco
        // resets the server before each test.
        assertEquals(1, ServidorNorrorix.sesionesAbiertas())
    }

    @Test
    fun unaContrasenaErradaMuestraElMensajeDelServidor() {
        entrar("admin", "equivocada")
        // The message shows once the form is back, with the button to try again.
        app.esperar { hay("Usuario o contraseña incorrectos") && hay(texto(R.string.login_negocio_boton_entrar)) }
        assertEquals("Ruta: login_negocio", rutaActual())
        // The refused attempt left no session open on the server.
        assertEquals(0, ServidorNorrorix.sesionesAbiertas())
    }

    @Test
    fun elSegundoFactorPideElCodigoYSoloElCorrectoEntra() {
        entrar("cajero", "cajero123")
        app.esperar { hay(texto(R.string.login_negocio_2fa_titulo)) && hay(texto(R.string.login_negocio_boton_verificar)) }
        escribir(texto(R.string.login_negocio_campo_codigo), "111111")
        app.onNodeWithText(texto(R.string.login_negocio_boton_verificar)).performClick()
        // A wrong code keeps the user on the code form, and the wait for the verify button makes
        // sure the form is usable again before retyping.
        app.esperar { hay("Código incorrecto") && hay(texto(R.string.login_negocio_boton_verificar)) }
        // The code field is found by the value typed earlier, 111111, and its whole content is
        // replaced with 246810, the code this test expects the server to accept.
        app.onNode(hasSetTextAction() and hasText("111111")).performTextReplacement("246810")
        app.onNodeWithText(texto(R.string.login_negocio_boton_verificar)).performClick()
        app.esperar { rutaActual() == "Ruta: lobby" }
    }

    @Test
    fun elUsuarioDePlataformaSinNegocioVaAlPanel() {
        entrar("plataforma", "plataforma123")
        app.esperar { rutaActual() == "Ruta: panel_plataforma" }
    }
}
