package com.norrorix.app.domicilios

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.norrorix.app.PruebaDeLaApp
import com.norrorix.app.core.network.EntregasEnVivo
import com.norrorix.stubs.ServidorNorrorix
import com.norrorix.stubs.comandasDeDomicilio
import com.norrorix.stubs.domicilioEnCocina
import com.norrorix.stubs.domicilios
import com.norrorix.stubs.entregas
import com.norrorix.stubs.entregasCanceladas
import kotlin.concurrent.withLock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/** Deliveries: the domicilios tab, a delivery's detail and its courier, against the stand-in server. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DomiciliosTest : PruebaDeLaApp() {

    private fun abrirDomicilios() {
        entrarComoAdmin()
        abrirRuta("domicilios")
        app.esperar { hay("¡Entendido! Gestionar Domicilios") }
        app.onNodeWithText("¡Entendido! Gestionar Domicilios").performClick()
    }

    private fun tocar(valor: String) {
        app.esperar { hay(valor) }
        val nodo = app.onAllNodesWithText(valor).onLast()
        runCatching { nodo.performScrollTo() }
        nodo.performClick()
    }

    /** The article search field: the sixth text field of the detail, after the header fields. */
    private fun buscarArticulo(texto: String) =
        app.onAllNodes(hasSetTextAction())[5].performTextInput(texto)

    @Test
    fun unDomicilioNuevoSeLlenaDelClienteVaACocinaApareceEnLaListaYSeCobraEnEfectivo() {
        ServidorNorrorix.abrirTurno()
        abrirDomicilios()
        tocar("Nuevo domicilio")
        app.esperar { rutaActual()?.startsWith("Ruta: detalle_domicilio") == true && hay("Nuevo domicilio") && hay("Guardar") }

        // The customer's phone and address come from the seeded customer.
        escribir("Cliente", "Carlos")
        tocar("Carlos Ramírez")
        app.esperar { hay("3109876543") && hay("Carrera 7 # 60-15") }
        buscarArticulo("Ajiaco")
        tocar("Ajiaco santafereño")
        buscarArticulo("Limonada")
        tocar("Limonada natural")

        // The cart saves itself: the stand-in holds the delivery with both articles.
        app.esperar { ServidorNorrorix.domicilios().singleOrNull()?.articulos?.size == 2 }
        val d = ServidorNorrorix.domicilios().single()
        assertEquals("3109876543", d.telefono)
        assertEquals("Carrera 7 # 60-15", d.direccion)

        tocar("Confirmar y mandar a cocina")
        app.esperar { ServidorNorrorix.domicilios().single().articulos.all { it.confirmado } }
        assertTrue(ServidorNorrorix.comandasDeDomicilio(d.id).isNotEmpty())

        // Back on the list, the delivery waits with its total.
        tocar("Volver")
        app.esperar { rutaActual() == "Ruta: domicilios" && hay("Carlos Ramírez") && hay("30.000", substring = true) }

        tocar("Carlos Ramírez")
        app.esperar { hay("Domicilio #${d.numero}") }
        tocar("Cobrar")
        app.esperar { hay("Cobrar domicilio #${d.numero}") }
        // The charge modal offers the articles' amount as the first payment.
        assertTrue(hay("30.000", substring = true))
        // Below the small window's edge: tapped by its click action.
        app.onAllNodesWithText("Cobrar").onLast().performSemanticsAction(SemanticsActions.OnClick)
        app.esperar { hay("No, continuar") }
        app.onNodeWithText("No, continuar").performSemanticsAction(SemanticsActions.OnClick)

        // The charge closes the detail: the delivery leaves the list and the stand-in holds its sale.
        app.esperar { rutaActual() == "Ruta: domicilios" && !hay("Carlos Ramírez") }
        assertTrue(ServidorNorrorix.domicilios().isEmpty())
        val venta = ServidorNorrorix.candado.withLock { ServidorNorrorix.datos.ventas.last() }
        assertEquals("domicilio", venta.origen)
        assertEquals(30000.0, venta.total, 0.001)
        assertEquals(listOf("efectivo" to 30000.0), venta.pagos.map { it.metodo to it.monto })
    }

    @Test
    fun unDomicilioSeElimina() {
        ServidorNorrorix.domicilioEnCocina("Ana Torres", articuloId = 4)
        abrirDomicilios()
        tocar("Ana Torres")
        app.esperar { hay("Eliminar") }
        tocar("Eliminar")
        app.esperar { hay("Eliminar domicilio") }
        tocar("Eliminar")
        app.esperar { rutaActual() == "Ruta: domicilios" && ServidorNorrorix.domicilios().isEmpty() }
    }

    @Test
    fun unGuardadoSinServidorNoCierraElDomicilio() {
        ServidorNorrorix.domicilioEnCocina("Ana Torres", articuloId = 4)
        abrirDomicilios()
        tocar("Ana Torres")
        // The delivery has loaded (its article shows) before the server goes.
        app.esperar { hay("Guardar") && hay("Bandeja paisa") }
        ServidorNorrorix.detener()
        try {
            tocar("Guardar")
            app.esperar { hay("No se pudo conectar con el servidor. Revise su conexión.") }
            assertTrue(rutaActual()!!.startsWith("Ruta: detalle_domicilio"))
        } finally {
            ServidorNorrorix.iniciar()
        }
    }

    @Test
    fun unDomiciliarioSeLlamaYSeCancelaConMotivo() {
        val id = ServidorNorrorix.domicilioEnCocina("Ana Torres", articuloId = 5)
        abrirDomicilios()
        tocar("Llamar domiciliario")
        app.esperar { hay("Asignado a Jhon Ríos") }
        assertEquals("asignada", ServidorNorrorix.entregas().single().estado)

        // While a courier holds it, the delivery can't be deleted: it asks to cancel him first.
        tocar("Ana Torres")
        tocar("Eliminar")
        tocar("Eliminar")
        app.esperar { hay("El domicilio tiene domiciliario") }
        app.onNodeWithText("Cancelar domiciliario").performClick()

        // A cancel without a reason is refused (motivo_requerido) and the app asks for one.
        app.esperar { hay("Motivo de la cancelación") }
        EntregasEnVivo.cerrarMotivo()
        app.runOnUiThread { EntregasEnVivo.cancelar(id, 1) }
        app.esperar { hay("Motivo de la cancelación") }
        assertEquals("asignada", ServidorNorrorix.entregas().single().estado)

        tocar("El cliente canceló el pedido")
        app.onAllNodesWithText("Cancelar domiciliario").onLast().performClick()
        app.esperar { ServidorNorrorix.entregas().isEmpty() }
        assertEquals("cliente_cancelo", ServidorNorrorix.entregasCanceladas().single().motivoCancelacion)
        assertEquals(1, ServidorNorrorix.domicilios().size)
    }

    @Test
    fun sinClienteElDomicilioNoSeGuarda() {
        abrirDomicilios()
        tocar("Nuevo domicilio")
        app.esperar { hay("Nuevo domicilio") && hay("Guardar") }
        buscarArticulo("Torta")
        tocar("Torta de chocolate")
        tocar("Guardar")
        app.esperar { hay("No se puede guardar un domicilio sin cliente.") }
        assertTrue(ServidorNorrorix.domicilios().isEmpty())
    }
}
