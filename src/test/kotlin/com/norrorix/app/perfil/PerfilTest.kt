package com.norrorix.app.perfil

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.norrorix.app.PruebaDeLaApp
import com.norrorix.app.R
import com.norrorix.stubs.ServidorNorrorix
import com.norrorix.stubs.ordenesLicencia
import com.norrorix.stubs.tenantDeSesiones
import java.time.Duration
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The profile (business, licence, renewal order, logout) and the platform panel. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PerfilTest : PruebaDeLaApp() {

    /** Logs in as the seeded cashier, who has a second step (the 2FA code), and waits for the lobby. */
    private fun entrarComoCajero() {
        entrar("cajero", "cajero123")
        app.esperar { hay(texto(R.string.login_negocio_2fa_titulo)) }
        app.onNode(hasSetTextAction() and hasText(texto(R.string.login_negocio_campo_codigo))).performTextInput("246810")
        app.onNodeWithText(texto(R.string.login_negocio_boton_verificar)).performClick()
        app.esperar { rutaActual() == "Ruta: lobby" }
    }

    @Test
    fun elPerfilMuestraLaLicenciaYLaRenovacionDaUnaOrdenSinPagar() {
        entrarComoAdmin()
        abrirRuta("perfil")
        val vence = LocalDate.now(ZoneId.of("America/Bogota")).plusDays(30).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))
        app.esperar { hay("Restaurante Demo") && hay("30 días restantes") && hay(vence) }
        assertTrue(hay("Profesional"))

        app.onNodeWithText("Renovar licencia").performScrollTo().performClick()
        app.esperar { hay("Plan Profesional · 30 días") }
        val orden = ServidorNorrorix.ordenesLicencia().single()
        assertFalse(orden.pagada)
        assertTrue(hay("\$120.000 COP") && hay("Referencia: ${orden.referencia}"))
        // The order's QR is drawn (its caption shows only with a QR the app could read).
        assertTrue(hay("Escanee el código con la cámara", substring = true))
        // The link opens the checkout, which is the stand-in's own page. Below the QR, past the small
        // window's edge, the buttons are tapped by their click action.
        app.onNodeWithText("Abrir link de pago").performSemanticsAction(SemanticsActions.OnClick)
        val aplicacion = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())
        val abierto = generateSequence { aplicacion.nextStartedActivity }.first { it.action == Intent.ACTION_VIEW }
        assertTrue(abierto.dataString!!.endsWith("/pagos-sistema/checkout/${orden.referencia}"))
        // Nothing pays it: the licence the profile shows stays as it was.
        app.onNodeWithText("Cerrar").performSemanticsAction(SemanticsActions.OnClick)
        abrirRuta("lobby")
        abrirRuta("perfil")
        app.esperar { hay("30 días restantes") }
    }

    @Test
    fun sinElPermisoNoHayRenovacionYCerrarSesionVuelveAlLogin() {
        entrarComoCajero()
        abrirRuta("perfil")
        app.esperar { hay("Luis Pérez") && hay("Cajero") }
        assertFalse(hay("Renovar licencia"))

        app.onNodeWithText("Cerrar sesión").performScrollTo().performClick()
        app.esperar { rutaActual() == "Ruta: login_negocio" && hay(texto(R.string.login_negocio_boton_entrar)) }
        assertEquals(0, ServidorNorrorix.sesionesAbiertas())
    }

    @Test
    fun trasCerrarSesionElPerfilEsDelNuevoUsuario() {
        entrarComoAdmin()
        app.esperar { hay("¡Entendido! Explorar Lobby") }
        app.onNodeWithText("¡Entendido! Explorar Lobby").performClick()
        // The lobby's profile button and the profile's Back switch tabs, so the profile's stack is saved.
        app.onNode(hasContentDescription("Perfil")).performClick()
        app.esperar { hay("Ana Gómez") }
        app.onNode(hasContentDescription("Volver")).performClick()
        app.esperar { rutaActual() == "Ruta: lobby" }
        app.onNode(hasContentDescription("Opciones")).performClick()
        app.esperar { hay("Cerrar sesión") }
        app.onNodeWithText("Cerrar sesión").performClick()

        entrarComoCajero()
        app.onNode(hasContentDescription("Perfil")).performClick()
        app.esperar { hay("Luis Pérez") }
        assertFalse(hay("Ana Gómez"))
    }

    @Test
    fun elSuperadminEntraAUnNegocioDesdeElPanelYLlegaASuLobby() {
        ServidorNorrorix.abrirTurno()
        entrar("plataforma", "plataforma123")
        app.esperar { rutaActual() == "Ruta: panel_plataforma" && hay("Restaurante Demo") }
        assertEquals(listOf<Int?>(null), ServidorNorrorix.tenantDeSesiones())
        app.onNodeWithText("Restaurante Demo").performClick()
        app.esperar { rutaActual() == "Ruta: lobby" }
        assertEquals(listOf<Int?>(1), ServidorNorrorix.tenantDeSesiones())
        // Inside the business it has its administrator's permissions: the options menu holds its modules.
        app.esperar { hay("¡Entendido! Explorar Lobby") }
        app.onNodeWithText("¡Entendido! Explorar Lobby").performClick()
        app.onNode(hasContentDescription("Opciones")).performClick()
        app.esperar { hay("Cerrar sesión") }
        app.onNode(hasSetTextAction()).performTextInput("turnos")
        app.esperar { hay(texto(R.string.opciones_turnos_caja)) }

        // Back to the panel from the profile: it stays open, with no business entered again.
        abrirRuta("perfil")
        app.esperar { hay("Ir a la plataforma (crear negocios)") }
        app.onNodeWithText("Ir a la plataforma (crear negocios)").performScrollTo().performClick()
        app.esperar { rutaActual() == "Ruta: panel_plataforma" && hay("Restaurante Demo") }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        app.waitForIdle()
        assertEquals("Ruta: panel_plataforma", rutaActual())
    }
}
