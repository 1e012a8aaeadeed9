package com.norrorix.app.detalle_cuenta

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.norrorix.app.PruebaDeLaApp
import com.norrorix.app.R
import com.norrorix.app.core.turnos.GestorTurnoCaja
import com.norrorix.stubs.CuentaCaja
import com.norrorix.stubs.ServidorNorrorix
import com.norrorix.stubs.cajaRapida
import com.norrorix.stubs.cuentasGuardadas
import kotlin.concurrent.withLock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** A counter account: add articles, send them to the kitchen, charge and delete, against the stand-in. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// A phone-sized window: the charge dialog doesn't fit Robolectric's default 320x470 dp.
@Config(qualifiers = "w400dp-h800dp")
class DetalleCuentaTest : PruebaDeLaApp() {

    /** The button is there and can be tapped (the screen already holds the server's answer). */
    private fun habilitado(texto: String) = app.onAllNodes(hasText(texto) and isEnabled()).fetchSemanticsNodes().isNotEmpty()

    private fun ventas() = ServidorNorrorix.candado.withLock { ServidorNorrorix.datos.ventas.toList() }

    /** An account opened at another till, maybe with a line already in the kitchen. */
    private fun cuentaEnServidor(referencia: String, confirmada: Boolean = false): Int = ServidorNorrorix.candado.withLock {
        val datos = ServidorNorrorix.datos
        val cuenta = CuentaCaja(datos.siguienteId("cuenta_caja"), referencia, null)
        if (confirmada) cuenta.articulos += ServidorNorrorix.ItemPedido(datos.siguienteId("item_pedido"), 3, "Café tinto", 2500.0, 1.0, confirmado = true)
        ServidorNorrorix.cajaRapida().cuentas += cuenta
        cuenta.id
    }

    /** Logs in with a shift open, closes the lobby's tutorial and goes to the counter through its button. */
    private fun irAlMostrador(conCuentas: Boolean = false) {
        GestorTurnoCaja.reiniciarSesion()
        ServidorNorrorix.abrirTurno()
        entrarComoAdmin()
        app.esperar { hay("¡Entendido! Explorar Lobby") }
        app.onNodeWithText("¡Entendido! Explorar Lobby").performClick()
        app.esperar { hay(texto(R.string.lobby_mostrador)) }
        app.onNodeWithText(texto(R.string.lobby_mostrador)).performClick()
        // The first visit shows the counter's tutorial.
        app.esperar { hay("¡Entendido! Ir a Caja Rápida") }
        app.onNodeWithText("¡Entendido! Ir a Caja Rápida").performClick()
        app.esperar { hay(if (conCuentas) "Cuentas abiertas" else "No hay cuentas abiertas en el mostrador.") }
    }

    /** From the counter's list, as a cashier: taps the account. */
    private fun abrirCuenta(referencia: String) {
        app.esperar { hay(referencia) }
        app.onNodeWithText(referencia).performClick()
        app.esperar { rutaActual() == "Ruta: detalle_cuenta/{cuentaId}" && (hay("Aún no hay artículos.") || hay("Total")) }
    }

    private fun agregar(busqueda: String, nombre: String) {
        app.onNode(hasSetTextAction()).performTextReplacement(busqueda)
        app.esperar { hay(nombre) }
        app.onNodeWithText(nombre).performClick()
    }

    private fun cobrarSinImprimir() {
        app.esperar { habilitado("Cobrar") }
        app.onNodeWithText("Cobrar").performClick()
        app.esperar { hay("Factura POS") }
        app.onNodeWithText("Factura POS").performClick()
        app.esperar { hay("No imprimir") }
        app.onNodeWithText("No imprimir").performClick()
    }

    /** The delete button is the header's rightmost tappable (an icon without text). */
    private fun tocarEliminar() {
        val nodos = app.onAllNodes(hasClickAction())
        val cabecera = nodos.fetchSemanticsNodes().withIndex().filter { it.value.boundsInRoot.top < 60f }
        nodos[cabecera.maxBy { it.value.boundsInRoot.right }.index].performClick()
    }

    @Test
    fun unaCuentaRecibeArticulosVaACocinaYSeCobra() {
        val id = cuentaEnServidor("Barra 1")
        irAlMostrador(conCuentas = true)
        abrirCuenta("Barra 1")
        agregar("cafe", "Café tinto")
        agregar("torta", "Torta de chocolate")
        app.esperar { ServidorNorrorix.cuentasGuardadas().first { it.id == id }.articulos.size == 2 }

        app.onNodeWithText("Confirmar").performClick()
        app.esperar { ServidorNorrorix.cuentasGuardadas().first { it.id == id }.articulos.all { it.confirmado } }
        assertTrue(ServidorNorrorix.candado.withLock { ServidorNorrorix.datos.comandas.any { it.cuentaId == id } })

        cobrarSinImprimir()
        // The charged account closes and the screen goes back to the counter.
        app.esperar { rutaActual() == "Ruta: mostrador" && hay("No hay cuentas abiertas en el mostrador.") }
        assertTrue(ServidorNorrorix.cuentasGuardadas().none { it.id == id })
        val venta = ventas().last()
        assertEquals("caja_rapida", venta.origen)
        assertEquals(11500.0, venta.total, 0.001)
        assertEquals(listOf("efectivo" to 11500.0), venta.pagos.map { it.metodo to it.monto })
    }

    @Test
    fun unaCuentaSinConfirmarSeEliminaYUnaConfirmadaNo() {
        val confirmada = cuentaEnServidor("Mesa de paso", confirmada = true)
        val vacia = cuentaEnServidor("Para llevar")
        irAlMostrador(conCuentas = true)

        abrirCuenta("Mesa de paso")
        tocarEliminar()
        app.esperar { hay("No se puede eliminar") }
        app.onNodeWithText("Entendido").performClick()
        assertEquals(2, ServidorNorrorix.cuentasGuardadas().size)

        app.onNodeWithText("Volver").performClick()
        abrirCuenta("Para llevar")
        tocarEliminar()
        app.esperar { hay("¿Eliminar la cuenta?") }
        app.onNodeWithText("Eliminar").performClick()
        app.esperar { ServidorNorrorix.cuentasGuardadas().none { it.id == vacia } }
        // Back on the counter, without it.
        app.esperar { rutaActual() == "Ruta: mostrador" && hay("Mesa de paso") && !hay("Para llevar") }
        assertEquals(listOf(confirmada), ServidorNorrorix.cuentasGuardadas().map { it.id })
    }

    @Test
    fun unaCuentaEliminadaEnOtraCajaNoSeCobra() {
        val id = cuentaEnServidor("Barra 2", confirmada = true)
        irAlMostrador(conCuentas = true)
        abrirCuenta("Barra 2")
        app.onNodeWithText("Cobrar").performClick()
        app.esperar { hay("Factura POS") }
        // Meanwhile another till deletes it.
        ServidorNorrorix.candado.withLock { ServidorNorrorix.cajaRapida().cuentas.clear() }
        app.onNodeWithText("Factura POS").performClick()
        app.esperar { hay("No imprimir") }
        app.onNodeWithText("No imprimir").performClick()
        // The screen leaves the account, the counter no longer lists it and nothing is sold.
        app.esperar { rutaActual() == "Ruta: mostrador" && hay("No hay cuentas abiertas en el mostrador.") }
        assertEquals(4, ventas().size) // the seeded sales only
    }
}
