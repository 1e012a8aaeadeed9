package com.norrorix.app.detalle_mesa

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.norrorix.app.PruebaDeLaApp
import com.norrorix.app.core.network.MesasVistas
import com.norrorix.app.core.turnos.GestorTurnoCaja
import com.norrorix.stubs.ServidorNorrorix
import com.norrorix.stubs.mesaConPedido
import kotlin.concurrent.withLock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/** A table's order: add articles, send them to the kitchen and charge, against the stand-in. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// Robolectric's default window: with a size qualifier a text field in a dialog never idles
// (robolectric#8460), so the charge dialog's buttons, below its fold here, are tapped by their action.
class DetalleMesaTest : PruebaDeLaApp() {

    // The app keeps the last seen copy of each table, and the shift modal's flag, across tests.
    @Before
    fun olvidarMesasVistas() {
        MesasVistas.limpiar()
        GestorTurnoCaja.reiniciarSesion()
    }

    /** The button is there and can be tapped (the screen already holds the server's answer). */
    private fun habilitado(texto: String) = app.onAllNodes(hasText(texto) and isEnabled()).fetchSemanticsNodes().isNotEmpty()

    private fun ventas() = ServidorNorrorix.candado.withLock { ServidorNorrorix.datos.ventas.toList() }

    /** Logs in with a shift open (no shift modal), closes the lobby's tutorial and waits for the tables. */
    private fun alLobby() {
        ServidorNorrorix.abrirTurno()
        entrarComoAdmin()
        app.esperar { hay("¡Entendido! Explorar Lobby") }
        app.onNodeWithText("¡Entendido! Explorar Lobby").performClick()
        app.esperar { hay("Salón principal") }
    }

    /** From the lobby, as a waiter: taps the table's tile. */
    private fun tocarMesa(id: Int) {
        app.esperar { hay("Salón principal") }
        app.onAllNodes(hasText("$id") and hasClickAction()).onFirst().performClick()
        app.esperar { hay("Mesa $id") && (hay("Aún no hay artículos.") || hay("Total")) }
    }

    private fun abrirMesa(id: Int) {
        alLobby()
        tocarMesa(id)
    }

    private fun agregar(busqueda: String, nombre: String) {
        app.onNode(hasSetTextAction()).performTextReplacement(busqueda)
        app.esperar { hay(nombre) }
        app.onNodeWithText(nombre).performClick()
    }

    /** A line another waiter left on the table, already in the kitchen. */
    private fun lineaConfirmadaEnServidor(mesaId: Int, articuloId: Int, nombre: String, precio: Double) =
        ServidorNorrorix.candado.withLock {
            ServidorNorrorix.datos.mesas.first { it.id == mesaId }.articulos +=
                ServidorNorrorix.ItemPedido(ServidorNorrorix.datos.siguienteId("item_pedido"), articuloId, nombre, precio, 1.0, confirmado = true)
        }

    private fun cobrarSinImprimir() {
        app.esperar { habilitado("Cobrar y liberar") }
        app.onNodeWithText("Cobrar y liberar").performClick()
        app.esperar { hay("Factura POS") }
        app.onNodeWithText("Factura POS").performSemanticsAction(SemanticsActions.OnClick)
        app.esperar { hay("No imprimir") }
        app.onNodeWithText("No imprimir").performClick()
    }

    /** Table 2 with a coffee already in the kitchen, its charge dialog open. */
    private fun abrirCobroDeUnCafe() {
        lineaConfirmadaEnServidor(2, 3, "Café tinto", 2500.0)
        abrirMesa(2)
        app.onNodeWithText("Cobrar y liberar").performClick()
        app.esperar { hay("Factura POS") }
    }

    @Test
    fun unaMesaRecibeArticulosVaACocinaYSeCobraEnEfectivo() {
        abrirMesa(1)
        agregar("limon", "Limonada natural")
        agregar("ajiaco", "Ajiaco santafereño")
        app.esperar { ServidorNorrorix.mesaConPedido(1).articulos.size == 2 }

        app.onNodeWithText("Confirmar").performClick()
        app.esperar { ServidorNorrorix.mesaConPedido(1).articulos.all { it.confirmado } && habilitado("Entregado") }
        // Sending to the kitchen made the table's comandas.
        assertTrue(ServidorNorrorix.candado.withLock { ServidorNorrorix.datos.comandas.any { it.mesaId == 1 } })

        app.onNodeWithText("Precuenta").performClick()
        app.esperar { hay("Cuenta enviada a la impresora.") }
        // Delivered takes the table's comandas off the kitchen board.
        app.onNodeWithText("Entregado").performClick()
        app.esperar { ServidorNorrorix.candado.withLock { ServidorNorrorix.datos.comandas.filter { it.mesaId == 1 }.all { it.estado == "entregado" } } }

        cobrarSinImprimir()
        // The charge frees the table and the screen goes back to the lobby, where it shows free.
        app.esperar { rutaActual() == "Ruta: lobby" && hay("Salón principal") }
        assertTrue(app.onAllNodes(hasText("1") and hasText("Libre") and hasClickAction()).fetchSemanticsNodes().isNotEmpty())
        assertTrue(ServidorNorrorix.mesaConPedido(1).articulos.isEmpty())
        val venta = ventas().last()
        assertEquals("mesa", venta.origen)
        assertEquals(1, venta.mesaNumero)
        assertEquals(30000.0, venta.total, 0.001)
        // The suggested 10 % tip was paid in cash on top, and the sale keeps it apart.
        assertEquals(3000.0, venta.propina, 0.001)
        assertEquals(listOf("efectivo" to 30000.0), venta.pagos.map { it.metodo to it.monto })
        assertEquals(0.0, venta.saldo, 0.001)
    }

    @Test
    fun unCobroSobreUnaMesaDesactualizadaMuestraElPedidoFresco() {
        abrirCobroDeUnCafe()
        // Meanwhile another waiter adds to the same table.
        lineaConfirmadaEnServidor(2, 2, "Gaseosa 350 ml", 4500.0)
        app.onNodeWithText("Factura POS").performSemanticsAction(SemanticsActions.OnClick)
        app.esperar { hay("No imprimir") }
        app.onNodeWithText("No imprimir").performClick()

        app.esperar { hay("Gaseosa 350 ml") && hay("La mesa cambió mientras se cobraba", substring = true) }
        assertEquals("Ruta: detalle_mesa/{mesaId}", rutaActual())
        assertEquals(4, ventas().size) // the seeded sales only
        assertEquals(2, ServidorNorrorix.mesaConPedido(2).articulos.size)
    }

    @Test
    fun elTotalAPagarNoSigueAlPagoEscrito() {
        abrirCobroDeUnCafe()
        // The payment offered (2.500 and its 10 % tip) is typed down to a part of it.
        app.onNode(hasSetTextAction() and hasText("2750", substring = true)).performTextReplacement("1000")
        app.esperar { hay("$1.750") }
        // The headline still shows what the table owes, not what was paid.
        assertTrue(hay("$2.750"))
    }

    @Test
    fun unaMesaVaciaNoSeCobra() {
        abrirMesa(3)
        app.onNodeWithText("Cobrar y liberar").assertIsNotEnabled()

        // A table charged from elsewhere while its charge dialog was open is not charged twice.
        lineaConfirmadaEnServidor(4, 7, "Torta de chocolate", 9000.0)
        app.onNodeWithContentDescription("Volver").performClick()
        tocarMesa(4)
        app.esperar { hay("Torta de chocolate") }
        app.onNodeWithText("Cobrar y liberar").performClick()
        app.esperar { hay("Factura POS") }
        ServidorNorrorix.candado.withLock { ServidorNorrorix.datos.mesas.first { it.id == 4 }.articulos.clear() }
        app.onNodeWithText("Factura POS").performSemanticsAction(SemanticsActions.OnClick)
        app.esperar { hay("No imprimir") }
        app.onNodeWithText("No imprimir").performClick()
        app.esperar { hay("Esta mesa ya fue cobrada o liberada desde otro lugar.") }
        assertEquals(4, ventas().size) // the seeded sales only
    }

    @Test
    fun unRenglonSinConfirmarTomaUnPrecioEspecial() {
        abrirMesa(2)
        agregar("bandeja", "Bandeja paisa")
        // The line's price (not the total) opens the special price.
        app.esperar { ServidorNorrorix.mesaConPedido(2).articulos.size == 1 && app.onAllNodes(hasText("$28.000") and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        app.onNode(hasText("$28.000") and hasClickAction()).performClick()
        app.esperar { hay("Precio especial: Bandeja paisa") }
        app.onNode(hasSetTextAction() and hasText("28000")).performTextReplacement("25000")
        app.onNodeWithText("Guardar").performClick()
        app.esperar { ServidorNorrorix.mesaConPedido(2).articulos.single().precioEspecial }
        assertEquals(25000.0, ServidorNorrorix.mesaConPedido(2).total, 0.001)
        app.esperar { hay("$25.000") }
    }
}
