package com.norrorix.app.reporte_venta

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
import com.norrorix.stubs.ventaAnulada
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
        ServidorNorrorix.abrirTurno()
        ServidorNorrorix.candado.withLock {
            ServidorNorrorix.registrarVenta(
                "mesa", "admin", listOf(LineaVenta(4, "Bandeja paisa", 1.0, 28000.0, 11500.0), LineaVenta(2, "Gaseosa 350 ml", 2.0, 4500.0, 2200.0)),
                listOf(PagoVenta("efectivo", 37000.0)), propina = 3700.0, mesaNumero = 3,
            )
            ServidorNorrorix.registrarVenta("caja_rapida", "admin", listOf(LineaVenta(3, "Café tinto", 2.0, 2500.0, 600.0)), listOf(PagoVenta("tarjeta", 5000.0)))
        }
    }

    private fun existencia(articuloId: Int) = ServidorNorrorix.candado.withLock { ServidorNorrorix.datos.articulos.first { it.id == articuloId }.existencia }

    @Test
    fun elReporteDeHoyListaLasVentasConSusTotalesYElFiltroDeMetodoLasReduce() {
        cobrarMesaYCuenta()
        entrarComoAdmin()
        abrirRuta("reporte_venta")
        app.esperar { hay("#5 · " + texto(R.string.rv_mesa, 3)) && hay("#6 · " + texto(R.string.rv_origen_caja_rapida)) }
        assertTrue(hay(texto(R.string.rv_cantidad, 2)))
        assertTrue(hay(texto(R.string.rv_total, Moneda.formatear(42000.0))))
        assertTrue(hay(texto(R.string.rv_propinas, Moneda.formatear(3700.0))))

        app.esperar { hay("Tarjeta") }
        app.onNodeWithText("Tarjeta").performScrollTo().performClick()
        app.esperar { hay(texto(R.string.rv_cantidad, 1)) && !hay("#5 · " + texto(R.string.rv_mesa, 3)) }
        assertTrue(hay(texto(R.string.rv_total, Moneda.formatear(5000.0))))
    }

    @Test
    fun anularConMotivoLaMarcaYDevuelveLaExistenciaYUnMotivoVacioSeRechaza() {
        cobrarMesaYCuenta()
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
        assertFalse(ServidorNorrorix.ventaAnulada(5))

        escribir(texto(R.string.rv_motivo), "Cliente se retiró")
        app.onAllNodesWithText(texto(R.string.rv_anular)).onLast().performClick()
        app.esperar { hay("Venta anulada correctamente.") && hay(texto(R.string.rv_anulada_por, "admin", "Cliente se retiró")) }
        assertTrue(ServidorNorrorix.ventaAnulada(5))
        // The void put the sodas back in stock, and the totals leave the sale out.
        assertEquals(48.0, existencia(2), 0.0)
        app.onNodeWithText(texto(R.string.reporte_venta_modal_cerrar)).performClick()
        app.esperar { hay(texto(R.string.rv_cantidad, 1)) }
    }

    @Test
    fun abrirConUnaVentaMuestraSuDetalle() {
        entrarComoAdmin()
        // Yesterday's counter sale (#2), as the lobby's order bell opens it.
        abrirRuta("reporte_venta?venta=2")
        app.esperar { hay(texto(R.string.rv_venta, 2)) && hay("3 × Café tinto") && hay("1 × Torta de chocolate") }
    }
}
