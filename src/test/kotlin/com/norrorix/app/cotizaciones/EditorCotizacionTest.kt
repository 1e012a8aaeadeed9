/*
 * Drives the quote editor through the UI against the stub server, plus one test run directly on
 * its view model. The helpers reach a blank editor from the quotes list, press buttons by label,
 * and scroll the editor's list to an item before touching it, because an item that is not laid out
 * is absent from the semantics tree. Results are read back from the server: quotes through
 * cotizacionesGuardadas and articles created from free lines through articuloLlamado. The server
 * starts with one quote, COT-0001, so a successful new save makes the count two, and a blocked one
 * leaves it at one.
 */
package com.norrorix.app.cotizaciones

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.norrorix.app.PruebaDeLaApp
import com.norrorix.app.R
import com.norrorix.app.core.network.ArticuloResumen
import com.norrorix.app.feature.cotizaciones.EditorCotizacionViewModel
import com.norrorix.app.feature.cotizaciones.ModoDescuento
import com.norrorix.stubs.ServidorNorrorix
import com.norrorix.stubs.articuloLlamado
import com.norrorix.stubs.cotizacionesGuardadas
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** The quote editor: a new quote, editing a saved one, and what keeps a quote from being saved. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EditorCotizacionTest : PruebaDeLaApp() {

    private fun abrirEditorNuevo() {
        entrarComoAdmin()
        abrirRuta("cotizaciones")
        app.esperar { hay(texto(R.string.cot_nueva)) }
        app.onNodeWithText(texto(R.string.cot_nueva)).performClick()
        app.esperar { hay(texto(R.string.cot_editor_nueva)) }
    }

    /**
     * Requiring a click action restricts the match to the tappable node carrying that label.
     */
    private fun guardar(etiqueta: Int) = app.onNode(hasText(texto(etiqueta)) and hasClickAction()).performClick()

    /** Scrolls the editor's list until the item showing [valor] is laid out. */
    private fun aLaVista(valor: String) = app.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(valor))

    /**
     * Scrolls first, because the field may sit below the visible part of the list.
     */
    private fun escribirEnLaLista(etiqueta: String, valor: String) {
        aLaVista(etiqueta)
        escribir(etiqueta, valor)
    }

    private fun tocarEnLaLista(valor: String) {
        aLaVista(valor)
        app.onNodeWithText(valor).performClick()
    }

    @Test
    fun unaCotizacionNuevaConUnaLineaLibreYDescuentoEnPorcentajeSeGuardaYApareceEnLaLista() {
        abrirEditorNuevo()
        escribir(texto(R.string.cot_cliente_nombre_corto), "Pedro Gómez")
        // A catalogue article, then a free line named in the search box, priced in its modal.
        escribirEnLaLista(texto(R.string.cot_buscar_articulo), "Bandeja")
        app.esperar { hay("Bandeja paisa") }
        tocarEnLaLista("Bandeja paisa")
        // No catalogue article matches this text, so the list shows the no-results text and offers
        // to add a free line.
        escribirEnLaLista(texto(R.string.cot_buscar_articulo), "Sillas Tiffany")
        app.esperar { hay(texto(R.string.co_sin_resultados)) }
        tocarEnLaLista(texto(R.string.cot_agregar_linea))
        // Waits until the line's modal is showing an editable price field.
        app.esperar { app.onAllNodes(hasSetTextAction() and hasText(texto(R.string.cot_col_precio))).fetchSemanticsNodes().isNotEmpty() }
        escribir(texto(R.string.cot_col_precio), "5000")
        // Closing the modal keeps the line with its price.
        app.onNodeWithText(texto(R.string.cot_cerrar_modal)).performClick()
        // 10% off 33.000.
        tocarEnLaLista("%")
        escribirEnLaLista(texto(R.string.cot_descuento), "10")
        // 28.000 for the catalogue article plus 5.000 for the free line is 33.000; 10% of that is
        // 3.300, which leaves 29.700.
        app.esperar { hay("29.700", substring = true) }

        guardar(R.string.cot_guardar)
        // Waits for both the server to hold the second quote and the screen to return to the list.
        app.esperar { ServidorNorrorix.cotizacionesGuardadas().size == 2 && rutaActual() == "Ruta: cotizaciones" }
        val nueva = ServidorNorrorix.cotizacionesGuardadas().last()
        assertEquals("Pedro Gómez", nueva.clienteNombre)
        assertEquals(listOf("Bandeja paisa", "Sillas Tiffany"), nueva.lineas.map { it.descripcion })
        // The percentage is stored as an amount: 10% of 33.000 is 3.300.
        assertEquals(3300.0, nueva.descuento, 0.001)
        // The free line became a catalogue article at its price, and the line points at it.
        val creado = ServidorNorrorix.articuloLlamado("Sillas Tiffany")
        assertNotNull(creado)
        // The free line now refers to the new article's id instead of being unlinked.
        assertEquals(creado!!.getInt("id"), nueva.lineas[1].articuloId)
        assertEquals(5000.0, creado.getDouble("precio_venta"), 0.0)
        // The new quote is numbered after the one already on the server.
        app.esperar { hay("COT-0002", substring = true) && hay("29.700", substring = true) }
    }

    @Test
    fun unaCotizacionGuardadaSeAbreDesdeSuDetalleYSeGuardaConSusCambios() {
        entrarComoAdmin()
        abrirRuta("cotizaciones")
        app.esperar { hay("COT-0001", substring = true) }
        app.onNodeWithText("COT-0001", substring = true).performClick()
        app.esperar { hay(texto(R.string.cot_editar)) }
        app.onNodeWithText(texto(R.string.cot_editar)).performClick()
        // The editor is loaded with the saved quote's client and offers to save changes rather
        // than create a new quote.
        app.esperar { hay("María Fernanda López") && hay(texto(R.string.cot_guardar_cambios)) }

        aLaVista(texto(R.string.cot_validez))
        // Replaces only the validity; every other field keeps what was loaded.
        app.onNode(hasSetTextAction() and hasText(texto(R.string.cot_validez))).performTextReplacement("30")
        guardar(R.string.cot_guardar_cambios)
        // single() also shows that the edit updated the existing quote rather than adding one.
        app.esperar { ServidorNorrorix.cotizacionesGuardadas().single().validezDias == 30 }
        // The saved discount came back as an amount and went out unchanged, as did the lines.
        val guardada = ServidorNorrorix.cotizacionesGuardadas().single()
        assertEquals(34000.0, guardada.descuento, 0.001)
        // The total keeps the value the list shows for this quote.
        assertEquals(646000.0, guardada.total, 0.001)
        app.esperar { ShadowToast.getTextOfLatestToast() == texto(R.string.cot_actualizada, "COT-0001") }
    }

    @Test
    fun sinClienteNiLineasNoSeGuarda() {
        abrirEditorNuevo()
        // With neither a client nor lines, the client check is reported first.
        guardar(R.string.cot_guardar)
        app.esperar { ShadowToast.getTextOfLatestToast() == texto(R.string.cot_falta_cliente) }
        escribir(texto(R.string.cot_cliente_nombre_corto), "Pedro Gómez")
        guardar(R.string.cot_guardar)
        // With a client set, the missing lines are reported next.
        app.esperar { ShadowToast.getTextOfLatestToast() == texto(R.string.cot_faltan_lineas) }
        // A free line with no price is stopped before anything is created in the catalogue.
        tocarEnLaLista(texto(R.string.cot_agregar_linea))
        escribir(texto(R.string.cot_col_descripcion), "Mantel")
        app.onNodeWithText(texto(R.string.cot_cerrar_modal)).performClick()
        guardar(R.string.cot_guardar)
        // The free line has a description but no price, so saving stops with this message.
        app.esperar { ShadowToast.getTextOfLatestToast() == texto(R.string.cot_nuevo_sin_precio) }
        // Only the quote that was already on the server remains, and no article named "Mantel" was
        // created.
        assertEquals(1, ServidorNorrorix.cotizacionesGuardadas().size)
        assertEquals(null, ServidorNorrorix.articuloLlamado("Mantel"))
    }

    @Test
    fun elDescuentoNoPasaDelSubtotal() {
        // The view model is built straight from the application context, with no screen involved.
        val modelo = EditorCotizacionViewModel(ApplicationProvider.getApplicationContext())
        modelo.agregar(ArticuloResumen(4, "Bandeja paisa", 28000.0))
        modelo.cambiarModoDescuento(ModoDescuento.PCT)
        // A 150% discount on 28.000 is capped, so the total is 0 and never negative.
        modelo.cambiarDescuento("150")
        assertEquals(0.0, modelo.total, 0.0)
        modelo.cambiarModoDescuento(ModoDescuento.MONTO)
        modelo.cambiarDescuento("50000")
        // In amount mode, 50.000 is clamped to the 28.000 subtotal, which again leaves a total of
        // 0.
        assertEquals(28000.0, modelo.descuento, 0.0)
        assertEquals(0.0, modelo.total, 0.0)
    }
}
