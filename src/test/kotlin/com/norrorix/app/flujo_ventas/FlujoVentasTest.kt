package com.norrorix.app.flujo_ventas

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.norrorix.app.PruebaDeLaApp
import com.norrorix.app.R
import com.norrorix.app.core.moneda.Moneda
import com.norrorix.stubs.ServidorNorrorix
import com.norrorix.stubs.ServidorNorrorix.LineaVenta
import com.norrorix.stubs.ServidorNorrorix.PagoVenta
import java.time.LocalDate
import kotlin.concurrent.withLock
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/** The sales flow chart: today's peak hour, and the weekday mode. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FlujoVentasTest : PruebaDeLaApp() {
    @Test
    fun elFlujoDeHoyMuestraLaHoraDeDosCobrosComoPicoYElModoSemanaRecarga() {
        val hoy = LocalDate.now()
        ServidorNorrorix.abrirTurno()
        ServidorNorrorix.candado.withLock {
            fun cobro(hora: String, cantidad: Double, precio: Double) = ServidorNorrorix.registrarVenta(
                "mesa", "admin", listOf(LineaVenta(4, "Bandeja paisa", cantidad, precio, 11500.0)), listOf(PagoVenta("efectivo", cantidad * precio)),
                creadoEn = "${hoy}T$hora:00-05:00",
            )
            // Two charges at one o'clock (112000 + 84000), one at nine.
            cobro("13:10", 4.0, 28000.0)
            cobro("13:40", 3.0, 28000.0)
            cobro("09:05", 1.0, 2500.0)
        }
        entrarComoAdmin()
        abrirRuta("flujo_ventas")
        // The month's series loads first; Hoy is tapped once it is shown, so it can't land after today's.
        app.esperar { hay(texto(R.string.fv_hoy)) && hay(texto(R.string.fv_totales, 0, "").substringAfter("0"), substring = true) }
        app.onNodeWithText(texto(R.string.fv_hoy)).performClick()
        app.esperar { hay(texto(R.string.fv_pico, "13:00", Moneda.formatear(196000.0))) && hay(texto(R.string.fv_totales, 3, Moneda.formatear(198500.0))) }

        // By number of sales the peak is still one o'clock, with its 2 sales.
        app.onNodeWithText(texto(R.string.fv_metrica_ventas)).performClick()
        app.esperar { hay(texto(R.string.fv_pico, "13:00", "2")) }

        // By weekday, today's weekday carries the peak.
        app.onNodeWithText(texto(R.string.fv_metrica_total)).performClick()
        app.onNodeWithText(texto(R.string.fv_modo_semana)).performClick()
        val dia = listOf("Lun", "Mar", "Mié", "Jue", "Vie", "Sáb", "Dom")[hoy.dayOfWeek.value - 1]
        app.esperar { hay(texto(R.string.fv_pico, dia, Moneda.formatear(198500.0))) }
    }
}
