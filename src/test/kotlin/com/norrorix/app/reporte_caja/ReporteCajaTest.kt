package com.norrorix.app.reporte_caja

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.norrorix.app.PruebaDeLaApp
import com.norrorix.app.R
import com.norrorix.app.core.moneda.Moneda
import com.norrorix.stubs.ServidorNorrorix
import com.norrorix.stubs.ServidorNorrorix.LineaVenta
import com.norrorix.stubs.ServidorNorrorix.PagoVenta
import com.norrorix.stubs.sembrarGasto
import kotlin.concurrent.withLock
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/** The cash report for today: the cash flow (sales, expenses) and the movements by payment method. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ReporteCajaTest : PruebaDeLaApp() {
    @Test
    fun elReporteDeHoyMuestraElFlujoYLosMovimientosPorMetodo() {
        ServidorNorrorix.abrirTurno(saldoInicial = 100000.0)
        // Two charges of today's shift: one in cash, one by card.
        ServidorNorrorix.candado.withLock {
            ServidorNorrorix.registrarVenta("mesa", "admin", listOf(LineaVenta(4, "Bandeja paisa", 1.0, 28000.0, 11500.0)), listOf(PagoVenta("efectivo", 28000.0)))
            ServidorNorrorix.registrarVenta("caja_rapida", "admin", listOf(LineaVenta(3, "Café tinto", 2.0, 2500.0, 600.0)), listOf(PagoVenta("tarjeta", 5000.0)))
        }
        // And an expense paid from the drawer.
        ServidorNorrorix.sembrarGasto("Hielo", 3000.0)
        entrarComoAdmin()
        abrirRuta("reporte_caja")
        app.esperar { hay(texto(R.string.reporte_caja_flujo_titulo)) }
        // Cash sales 28000 less the 3000 expense: 125000 in the drawer; the card row has its 5000.
        app.esperar {
            hay(texto(R.string.reporte_caja_row_ventas_efectivo)) && hay(Moneda.formatear(125000.0)) && hay(Moneda.formatear(3000.0)) &&
                hay("EFECTIVO") && hay("TARJETA") && hay(Moneda.formatear(5000.0))
        }
        // The open shift is pending.
        app.esperar { hay(texto(R.string.reporte_caja_pendientes_titulo)) && hay("Turno #2 de admin", substring = true) }
    }
}
