/*
 * Records two sales of one article straight into the seeded server and checks that the by-article
 * report sums them. It also checks that the search narrows the list and that the article's detail
 * leads to its edit screen. The article's tax type is set under the server lock before the sales,
 * so the detail splits the total into net and VAT.
 */
package com.norrorix.app.reporte_venta_articulos

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.norrorix.app.PruebaDeLaApp
import com.norrorix.app.R
import com.norrorix.app.core.moneda.Moneda
import com.norrorix.stubs.ServidorNorrorix
import com.norrorix.stubs.ServidorNorrorix.LineaVenta
import com.norrorix.stubs.ServidorNorrorix.PagoVenta
import kotlin.concurrent.withLock
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/** Sales by article for today: quantity and total per article, the search, the jump to edit it. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ReporteVentaArticulosTest : PruebaDeLaApp() {
    @Test
    fun dosVentasDeUnArticuloSumanSuCantidadYTotalYLaBusquedaYLaEdicionLoAlcanzan() {
        ServidorNorrorix.abrirTurno()
        ServidorNorrorix.candado.withLock {
            // Marking article 4 as VAT-taxed makes the detail split its total into net and tax.
            ServidorNorrorix.datos.articulos.first { it.id == 4 }.impuestoTipo = "iva"
            // 1 × 28000 plus 1 × 2500 gives 30500, paid in cash.
            ServidorNorrorix.registrarVenta("mesa", "admin", listOf(LineaVenta(4, "Bandeja paisa", 1.0, 28000.0, 11500.0), LineaVenta(3, "Café tinto", 1.0, 2500.0, 600.0)), listOf(PagoVenta("efectivo", 30500.0)))
            // 2 × 28000 gives 56000, paid by card. With the first sale, that makes 3 units for
            // 84000.
            ServidorNorrorix.registrarVenta("caja_rapida", "admin", listOf(LineaVenta(4, "Bandeja paisa", 2.0, 28000.0, 11500.0)), listOf(PagoVenta("tarjeta", 56000.0)))
        }
        entrarComoAdmin()
        abrirRuta("reporte_venta_articulos")
        // Bandeja paisa: 3 sold for 84000; the footer counts two articles.
        app.esperar { hay("Bandeja paisa") && hay(Moneda.formatear(84000.0)) && hay("Café tinto") && hay(texto(R.string.venta_art_total_items, 2)) }

        // The search is the only text field, and its query applies only when the button below is
        // pressed.
        app.onNode(hasSetTextAction()).performTextInput("bandeja")
        app.onNodeWithText(texto(R.string.venta_art_btn_buscar)).performClick()
        app.esperar { hay(texto(R.string.venta_art_total_items, 1)) && !hay("Café tinto") }

        // The detail's edit button opens the article's edit screen; its net and VAT (19 %) come out of the total.
        app.onNodeWithText("Bandeja paisa").performClick()
        // 3 is the summed quantity of both sales.
        app.esperar { hay("✏ Editar artículo") && hay("3") }
        // 84000 / 1.19 = 70588.24 net, and 84000 − 70588.24 = 13411.76 VAT.
        assertTrue(hay(Moneda.formatear(70588.24)) && hay(Moneda.formatear(13411.76)))
        app.onNodeWithText("✏ Editar artículo").performClick()
        // The route is compared in its template form, with the placeholder.
        app.esperar { rutaActual() == "Ruta: actualizar_articulo?id={articuloId}" }
    }
}
