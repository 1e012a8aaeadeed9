/*
 * Checks the sales report against sales written straight into the seeded server, plus one delivery
 * charged over HTTP as another device would charge it. A helper records a cash table sale with a
 * tip and a card counter sale under the server's lock. The tests then read the totals, filter by
 * payment method, void a sale with a reason and open a sale by id from the route. Stock is read
 * under the same lock before and after the void to show that the units come back.
 */
package com.norrorix.app.reporte_venta

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.norrorix.app.PruebaDeLaApp
import com.norrorix.app.R
import com.norrorix.app.core.moneda.Moneda
import com.norrorix.stubs.ServidorNorrorix
import com.norrorix.stubs.ServidorNorrorix.LineaVenta
import com.norrorix.stubs.ServidorNorrorix.PagoVenta
import com.norrorix.stubs.domicilioEnCocina
import com.norrorix.stubs.ventaAnulada
import com.norrorix.stubs.ventasDeDomicilios
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.withLock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/** The sales report: today's charges, their totals and tips, the method filter, voiding, a given sale. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ReporteVentaTest : PruebaDeLaApp() {
    /** A table charged in cash with a tip (sale #5) and a counter account by card (sale #6), as their charges record them. */
    private fun cobrarMesaYCuenta() {
        // Opens a shift with its default opening balance before any sale is recorded.
        ServidorNorrorix.abrirTurno()
        // Both sales are written under the lock that guards the server's data, as the stock read
        // below is.
        ServidorNorrorix.candado.withLock {
            // Sale #5: 1 × 28000 plus 2 × 4500 gives 37000, all paid in cash, with a 3700 tip on
            // table 3.
            ServidorNorrorix.registrarVenta(
                "mesa", "admin", listOf(LineaVenta(4, "Bandeja paisa", 1.0, 28000.0, 11500.0), LineaVenta(2, "Gaseosa 350 ml", 2.0, 4500.0, 2200.0)),
                listOf(PagoVenta("efectivo", 37000.0)), propina = 3700.0, mesaNumero = 3,
            )
            // Sale #6: 2 × 2500 gives 5000, paid by card.
            ServidorNorrorix.registrarVenta("caja_rapida", "admin", listOf(LineaVenta(3, "Café tinto", 2.0, 2500.0, 600.0)), listOf(PagoVenta("tarjeta", 5000.0)))
        }
    }

    /** POSTs of the administrator on another device (its login first), as the deliveries screen sends them. */
    private fun comoAdminEnOtroAparato(vararg pedidos: Pair<String, String>) {
        // Sends the login first, then each given POST in order. Each request carries the cookie
        // from the latest Set-Cookie header, trimmed to the part before its first ';'.
        var cookie: String? = null
        for ((ruta, cuerpo) in listOf("/api/login" to """{"username":"admin","password":"admin123"}""") + pedidos) {
            // The base URL is read from a system property on each request.
            val c = URL(System.getProperty("norrorix.base_url") + ruta).openConnection() as HttpURLConnection
            c.requestMethod = "POST"
            c.doOutput = true
            cookie?.let { c.setRequestProperty("Cookie", it) }
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            c.outputStream.use { it.write(cuerpo.toByteArray()) }
            // Each request must answer 200, or the test fails before the app is touched.
            assertEquals(200, c.responseCode)
            c.getHeaderField("Set-Cookie")?.let { cookie = it.substringBefore(';') }
        }
    }

    /**
     * first throws if no article has that id.
     */
    private fun existencia(articuloId: Int) = ServidorNorrorix.candado.withLock { ServidorNorrorix.datos.articulos.first { it.id == articuloId }.existencia }

    @Test
    fun elReporteDeHoyListaLasVentasConSusTotalesYElFiltroDeMetodoLasReduce() {
        cobrarMesaYCuenta()
        entrarComoAdmin()
        abrirRuta("reporte_venta")
        // Both rows must show: the table sale by its number and table, and the counter sale by its
        // origin.
        app.esperar { hay("#5 · " + texto(R.string.rv_mesa, 3)) && hay("#6 · " + texto(R.string.rv_origen_caja_rapida)) }
        assertTrue(hay(texto(R.string.rv_cantidad, 2)))
        // 37000 + 5000 = 42000, and the tip is reported on its own line.
        assertTrue(hay(texto(R.string.rv_total, Moneda.formatear(42000.0))))
        assertTrue(hay(texto(R.string.rv_propinas, Moneda.formatear(3700.0))))

        app.esperar { hay("Tarjeta") }
        app.onNodeWithText("Tarjeta").performScrollTo().performClick()
        // The card filter leaves only sale #6, so the count is 1 and the cash table sale is gone.
        app.esperar { hay(texto(R.string.rv_cantidad, 1)) && !hay("#5 · " + texto(R.string.rv_mesa, 3)) }
        assertTrue(hay(texto(R.string.rv_total, Moneda.formatear(5000.0))))
    }

    @Test
    fun anularConMotivoLaMarcaYDevuelveLaExistenciaYUnMotivoVacioSeRechaza() {
        cobrarMesaYCuenta()
        // Two sodas were sold from article 2, and 46 units remain.
        assertEquals(46.0, existencia(2), 0.0)
        entrarComoAdmin()
        abrirRuta("reporte_venta")
        app.esperar { hay("#5 · " + texto(R.string.rv_mesa, 3)) }
        app.onNodeWithText("#5 · " + texto(R.string.rv_mesa, 3)).performScrollTo().performClick()
        app.esperar { hay("1 × Bandeja paisa") && hay(texto(R.string.rv_anular)) }
        app.onNodeWithText(texto(R.string.rv_anular)).performClick()
        app.esperar { hay(texto(R.string.rv_anular_titulo)) }

        // An empty reason is refused before reaching the server.
        app.onAllNodesWithText(texto(R.string.rv_anular)).onLast().performClick()
        app.esperar { hay("El motivo debe tener al menos 5 caracteres.") }
        // The sale is still not voided on the server.
        assertFalse(ServidorNorrorix.ventaAnulada(5))

        escribir(texto(R.string.rv_motivo), "Cliente se retiró")
        app.onAllNodesWithText(texto(R.string.rv_anular)).onLast().performClick()
        app.esperar { hay("Venta anulada correctamente.") && hay(texto(R.string.rv_anulada_por, "admin", "Cliente se retiró")) }
        assertTrue(ServidorNorrorix.ventaAnulada(5))
        // The void put the sodas back in stock, and the totals leave the sale out.
        assertEquals(48.0, existencia(2), 0.0)
        app.onNodeWithText(texto(R.string.reporte_venta_modal_cerrar)).performClick()
        // After closing, the count drops to 1 because the voided sale is left out of the totals.
        app.esperar { hay(texto(R.string.rv_cantidad, 1)) }
    }

    @Test
    fun unaVentaDeDomicilioMuestraSuTarifaYLaEntregaDeSuDomiciliario() {
        // Creates a delivery of article 4 with a 5000 fee, held in the kitchen.
        val d = ServidorNorrorix.domicilioEnCocina("Ana Torres", articuloId = 4, tarifa = 5000.0)
        // The first POST has an empty body. The charge sends the fee and a cash payment of 33000,
        // which is the 28000 item plus the 5000 fee.
        comoAdminEnOtroAparato(
            "/api/domicilios/$d/domiciliario" to "",
            "/api/domicilios/$d/cobrar" to """{"domicilio":5000,"pagos":[{"metodo":"efectivo","monto":33000}]}""",
        )
        entrarComoAdmin()
        // The newest delivery sale's id goes into the route, so the report opens straight on its
        // detail.
        abrirRuta("reporte_venta?venta=${ServidorNorrorix.ventasDeDomicilios().last().id}")
        app.esperar { hay("1 × Bandeja paisa") && hay(texto(R.string.rv_entrega)) }
        // The fee is the sale's Domicilio row, not an item.
        assertTrue(hay(texto(R.string.rv_domicilio)) && hay(Moneda.formatear(5000.0)) && hay(Moneda.formatear(33000.0)))
        // No item line is drawn for the fee.
        assertFalse(hay("1 × Domicilio"))
        app.onNodeWithText(texto(R.string.rv_entrega)).performScrollTo().performClick()
        // The delivery view shows who delivered the order.
        app.esperar { hay("Jhon Ríos · ABC12D") }
        assertTrue(hay(texto(R.string.rv_paso_llamada)) && hay(texto(R.string.rv_paso_asignada)) && hay(texto(R.string.rv_paso_cerrada)))
        // The courier left no photo as evidence.
        assertTrue(app.onAllNodes(hasContentDescription(texto(R.string.rv_foto_entrega))).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun abrirConUnaVentaMuestraSuDetalle() {
        entrarComoAdmin()
        // Yesterday's counter sale (#2), as the lobby's order bell opens it.
        abrirRuta("reporte_venta?venta=2")
        // Seeded sale #2 opens from the route alone, without any sale recorded by this test.
        app.esperar { hay(texto(R.string.rv_venta, 2)) && hay("3 × Café tinto") && hay("1 × Torta de chocolate") }
    }
}
