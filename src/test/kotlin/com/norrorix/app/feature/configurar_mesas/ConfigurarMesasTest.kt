/*
 * Tests the table-plan editor through touch input. alEditor reaches the editor from the lobby's
 * options menu, and each test then creates floors or tables, drags, resizes, reshapes or removes
 * tables, or leaves with unsaved changes. Results are read back from ServidorNorrorix with
 * mesasDelPiso and nombresDePisos, which list a floor's saved tables and the floor names. Before
 * each test the shift modal's session flag is reset, so the lobby's dialogs appear in a known
 * order.
 */
package com.norrorix.app.feature.configurar_mesas

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.norrorix.app.PruebaDeLaApp
import com.norrorix.app.R
import com.norrorix.app.core.turnos.GestorTurnoCaja
import com.norrorix.stubs.MesaGuardada
import com.norrorix.stubs.ServidorNorrorix
import com.norrorix.stubs.mesasDelPiso
import com.norrorix.stubs.nombresDePisos
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/** The table plan editor, reached from the lobby's options menu: floors, tables, moves, sizes, shapes, saving. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ConfigurarMesasTest : PruebaDeLaApp() {

    // The shift modal's "ignored in this session" flag lives in a singleton that login does not reset.
    @Before
    fun olvidarElModalDeTurno() = GestorTurnoCaja.reiniciarSesion()

    /**
     * Creates a floor and two tables, moves and resizes one, saves, and then sees the floor in the
     * lobby's plan mode.
     */
    @Test
    fun creaUnPisoConDosMesasMueveYAgrandaUnaGuardaYElLobbyMuestraElPlano() {
        alEditor()
        app.onNodeWithText("+ Piso").performClick()
        app.esperar { hay("Nuevo piso") }
        escribir("Nombre del piso", "Patio")
        app.onNodeWithText("Crear").performClick()
        app.esperar { !hay("Nuevo piso") && hay("Patio") }
        app.onNodeWithText("+ Mesa").performClick()
        // Waiting for each new number makes the second tap land after the first table exists.
        app.esperar { hay("8") }
        app.onNodeWithText("+ Mesa").performClick()
        app.esperar { hay("9") }
        // Both tables are on the server before Guardar is pressed, so adding a table saves it at
        // once.
        assertEquals(listOf(8, 9), ServidorNorrorix.mesasDelPiso("Patio")?.map { it.numero })

        // Dragging table 8 selects and moves it; its corner handle then makes it bigger.
        app.onNodeWithText("8").performTouchInput { swipe(center, center + Offset(150f, 100f), 400) }
        // The resize handle appears only after the drag has selected table 8.
        app.esperar { app.onAllNodes(hasContentDescription("Redimensionar")).fetchSemanticsNodes().isNotEmpty() }
        app.onNodeWithContentDescription("Redimensionar").performTouchInput { swipe(center, center + Offset(120f, 80f), 400) }
        app.onNodeWithText("Guardar").performClick()
        // Waits until the save reaches the server with table 8 moved and widened past these
        // values; the assertions below check the other axis.
        app.esperar { ServidorNorrorix.mesasDelPiso("Patio")?.first()?.let { it.posX > 2.0 && it.ancho > 16.0 } == true }
        // Destructuring takes the first two tables in the server's order, table 8 and then table
        // 9.
        val (movida, quieta) = ServidorNorrorix.mesasDelPiso("Patio")!!
        assertTrue(movida.posY > 2.0 && movida.alto > 14.0)
        // Table 9 was never touched, so it keeps exactly the values it was created with.
        assertEquals(MesaGuardada(9, 20.0, 2.0, 16.0, 14.0, "cuadrada"), quieta)
        // The editor counts the plan as saved once the answer reaches it.
        dejarLlegarRespuestas("/plano")

        // Saved, so leaving asks nothing; the lobby shows the new floor in plan mode.
        app.onNodeWithContentDescription("Volver").performClick()
        // No unsaved-changes prompt appears, because the plan counted as saved.
        app.esperar { rutaActual() == "Ruta: lobby" && hay("Patio") }
        app.onNodeWithText("Patio").performClick()
        app.onNodeWithContentDescription("Ver plano").performClick()
        // In plan mode the toggle offers "Ver lista", which confirms the mode switched.
        app.esperar { hay("8") && hay("9") && app.onAllNodes(hasContentDescription("Ver lista")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun unaMesaSeVuelveRedondaYSeQuitaDelPiso() {
        alEditor()
        // Tapping table 4 selects it, so Redonda and Quitar act on it.
        app.onNodeWithText("4").performClick()
        app.onNodeWithText("Redonda").performClick()
        app.onNodeWithText("Guardar").performClick()
        // Table 4 is the last table of the main floor.
        app.esperar { ServidorNorrorix.mesasDelPiso("Salón principal")?.last()?.forma == "redonda" }
        // The tool row scrolls sideways: Quitar sits past the screen's edge.
        app.onNodeWithText("Quitar").performScrollTo().performClick()
        app.esperar { hay("Quitar la mesa 4") }
        // While the dialog is open there are two "Quitar" nodes; the dialog ancestor picks the
        // confirm button.
        app.onNode(hasText("Quitar") and hasAnyAncestor(isDialog())).performClick()
        // The floor goes from four tables to three, and the "4" label is gone.
        app.esperar { ServidorNorrorix.mesasDelPiso("Salón principal")?.size == 3 && !hay("4") }
    }

    @Test
    fun salirOCambiarDePisoConCambiosSinGuardarPreguntaPrimero() {
        alEditor()
        // Toggling the grid counts as an unsaved change, which turns on both guards below.
        app.onNodeWithText("Cuadrícula").performClick()
        // Another floor must wait for the plan to be saved.
        app.onNodeWithText("Terraza").performClick()
        app.esperar { hay("Guarda el plano antes de cambiar de piso o crear uno nuevo.") }
        app.onNodeWithText("Entendido").performClick()
        app.onNodeWithContentDescription("Volver").performClick()
        app.esperar { hay("Cambios sin guardar") }
        // Continuing keeps the editor open, as the route check confirms.
        app.onNodeWithText("Seguir editando").performClick()
        app.esperar { !hay("Cambios sin guardar") }
        assertEquals("Ruta: configurar_mesas", rutaActual())
        app.onNodeWithContentDescription("Volver").performClick()
        app.esperar { hay("Salir sin guardar") }
        // Leaving without saving discards the changes, so the server keeps the original position
        // of 6.0.
        app.onNodeWithText("Salir sin guardar").performClick()
        app.esperar { rutaActual() == "Ruta: lobby" }
        // Nothing reached the server.
        assertEquals(6.0, ServidorNorrorix.mesasDelPiso("Salón principal")!!.first().posX, 0.0)
    }

    @Test
    fun unPisoSinNombreOConNombreRepetidoNoSeCrea() {
        alEditor()
        app.onNodeWithText("+ Piso").performClick()
        app.esperar { hay("Nuevo piso") }
        // A name of only spaces counts as empty.
        escribir("Nombre del piso", "   ")
        app.onNodeWithText("Crear").performClick()
        app.esperar { hay("El nombre del piso es obligatorio.") }
        // This types into the same field, which still holds the spaces, and the name is still
        // rejected as a duplicate of "Terraza".
        app.onNode(hasSetTextAction()).performTextInput("Terraza")
        app.onNodeWithText("Crear").performClick()
        app.esperar { hay("Ya existe un piso con ese nombre.") }
        // Neither attempt added a floor.
        assertEquals(listOf("Salón principal", "Terraza"), ServidorNorrorix.nombresDePisos())
    }

    /** Logs in, closes the lobby's first-visit dialogs and opens the editor from the options menu. */
    private fun alEditor() {
        entrarComoAdmin()
        app.esperar { hay("¡Entendido! Explorar Lobby") }
        app.onNodeWithText("¡Entendido! Explorar Lobby").performClick()
        // A second first-visit dialog follows the tutorial.
        app.esperar { hay("Ahora no") }
        app.onNodeWithText("Ahora no").performClick()
        app.esperar { !hay("Ahora no") && hay("Salón principal") }
        app.onNode(hasContentDescription("Opciones")).performClick()
        app.esperar { hay("Cerrar sesión") }
        // Typing "mesas" filters the options menu, so the configure-tables item shows.
        app.onNode(hasSetTextAction()).performTextInput("mesas")
        app.onNodeWithText(texto(R.string.opciones_configurar_mesas)).performClick()
        // The wait for table "1" makes sure the plan has loaded, not just the title.
        app.esperar { rutaActual() == "Ruta: configurar_mesas" && hay("Plano de mesas") && hay("1") }
    }
}
