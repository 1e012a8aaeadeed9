package com.norrorix.app.mostrador

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.norrorix.app.PruebaDeLaApp
import com.norrorix.app.R
import com.norrorix.app.core.turnos.GestorTurnoCaja
import com.norrorix.stubs.ServidorNorrorix
import com.norrorix.stubs.cuentasGuardadas
import kotlin.concurrent.withLock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/** Counter sales: open an account from the counter tab, fill it and charge it, against the stand-in. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// Robolectric's default window: with a size qualifier a text field in a dialog never idles
// (robolectric#8460), so the charge dialog's buttons, below its fold here, are tapped by their action.
class MostradorTest : PruebaDeLaApp() {

    private fun ventas() = ServidorNorrorix.candado.withLock { ServidorNorrorix.datos.ventas.toList() }

    /** The button is there and can be tapped (the screen already holds the server's answer). */
    private fun habilitado(texto: String) = app.onAllNodes(hasText(texto) and isEnabled()).fetchSemanticsNodes().isNotEmpty()

    /** Logs in with a shift open, closes the lobby's tutorial and goes to the counter through its button. */
    private fun irAlMostrador(conCuentas: Boolean = false) {
        GestorTurnoCaja.reiniciarSesion()
        ServidorNorrorix.abrirTurno()
        entrarComoAdmin()
        app.esperar { hay("¡Entendido! Explorar Lobby") }
        app.onNodeWithText("¡Entendido! Explorar Lobby").performClick()
        app.esperar { hay(texto(R.string.lobby_mostrador)) }
        // In Robolectric's narrow default window the lobby's header button sits past its edge.
        app.onNodeWithText(texto(R.string.lobby_mostrador)).performSemanticsAction(SemanticsActions.OnClick)
        // The first visit shows the counter's tutorial.
        app.esperar { hay("¡Entendido! Ir a Caja Rápida") }
        app.onNodeWithText("¡Entendido! Ir a Caja Rápida").performClick()
        app.esperar { hay(if (conCuentas) "Cuentas abiertas" else "No hay cuentas abiertas en el mostrador.") }
    }

    private fun agregar(busqueda: String, nombre: String) {
        app.onNode(hasSetTextAction()).performTextReplacement(busqueda)
        app.esperar { hay(nombre) }
        app.onNodeWithText(nombre).performClick()
    }

    @Test
    fun unaCuentaNuevaDelMostradorSeLlenaSeConfirmaYSeCobra() {
        irAlMostrador()
        app.onNodeWithText("+ Nueva cuenta").performClick()
        app.esperar { hay("Nueva cuenta") && hay("Crear") }
        app.onNode(hasSetTextAction()).performTextInput("Juan de paso")
        app.onNodeWithText("Crear").performClick()
        // The new account opens at once.
        app.esperar { rutaActual() == "Ruta: detalle_cuenta/{cuentaId}" && hay("Juan de paso") && hay("Aún no hay artículos.") }
        val id = ServidorNorrorix.cuentasGuardadas().single { it.referencia == "Juan de paso" }.id

        agregar("gaseosa", "Gaseosa 350 ml")
        app.esperar { ServidorNorrorix.cuentasGuardadas().first { it.id == id }.articulos.size == 1 }
        app.onNodeWithText("Confirmar").performClick()
        app.esperar { ServidorNorrorix.cuentasGuardadas().first { it.id == id }.articulos.all { it.confirmado } && habilitado("Cobrar") }

        app.onNodeWithText("Cobrar").performClick()
        app.esperar { hay("Factura POS") }
        app.onNodeWithText("Factura POS").performSemanticsAction(SemanticsActions.OnClick)
        app.esperar { hay("No imprimir") }
        app.onNodeWithText("No imprimir").performClick()

        // Back on the counter, which has no open account left.
        app.esperar { rutaActual() == "Ruta: mostrador" && hay("No hay cuentas abiertas en el mostrador.") }
        assertTrue(ServidorNorrorix.cuentasGuardadas().isEmpty())
        assertEquals("caja_rapida", ventas().last().origen)
        assertEquals(4500.0, ventas().last().total, 0.001)
    }

    @Test
    fun unaCuentaNecesitaReferencia() {
        irAlMostrador()
        app.onNodeWithText("+ Nueva cuenta").performClick()
        app.esperar { hay("Crear") }
        app.onNode(hasSetTextAction()).performTextInput("   ")
        app.onNodeWithText("Crear").assertIsNotEnabled()
        assertEquals(0, ServidorNorrorix.cuentasGuardadas().size)
    }
}
