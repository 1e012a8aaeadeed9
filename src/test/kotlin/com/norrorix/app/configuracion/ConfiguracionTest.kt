/*
 * Drives the settings screen as an admin under Robolectric, then checks what the stub server
 * stored through configuracionGuardada, a list holding the tip, the base currency, the charge
 * currency and the rate, in that order. abrirVentasYMoneda must run before any field helper,
 * because the tip label is only waited for after the sales section is tapped open. The first test
 * saves all four values, reopens the screen to read them back and checks amounts format in
 * dollars. The second enters a zero rate and checks that the stored list is unchanged.
 */
package com.norrorix.app.configuracion

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.norrorix.app.PruebaDeLaApp
import com.norrorix.app.R
import com.norrorix.app.core.moneda.Moneda
import com.norrorix.stubs.ServidorNorrorix
import com.norrorix.stubs.configuracionGuardada
import com.norrorix.stubs.sembrarGasto
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** Sales and currency settings: the tip, the charge currency and its rate, and how amounts then show. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1000dp")
class ConfiguracionTest : PruebaDeLaApp() {
    /**
     * The selector's exact label for dollars; tocar matches whole text, so the em dash and the
     * spacing must match exactly.
     */
    private val usd = "USD — Dólar estadounidense"

    // Its "%" is not a format: read without arguments.
    private val propina get() = app.activity.getString(R.string.cfg_propina)

    /**
     * onNodeWithText expects exactly one match, so a label shown twice on screen makes the click
     * fail.
     */
    private fun tocar(texto: String) = app.onNodeWithText(texto).performClick()

    /**
     * Finds the editable field whose text or label equals etiqueta and replaces all of its content
     * with valor.
     */
    private fun reemplazar(etiqueta: String, valor: String) =
        app.onNode(hasSetTextAction() and hasText(etiqueta)).performTextReplacement(valor)

    /**
     * Waiting for the tip field before returning lets callers type straight away.
     */
    private fun abrirVentasYMoneda() {
        abrirRuta("configuracion")
        app.esperar { hay(texto(R.string.cfg_ventas_titulo)) }
        tocar(texto(R.string.cfg_ventas_titulo))
        app.esperar { hay(propina) }
    }

    /** Charges in dollars, at the suggested rate, through the charge-currency selector. */
    private fun cobrarEnDolares() {
        tocar(texto(R.string.cfg_moneda_cobro))
        tocar(usd)
        // Waiting on the toast as well as the rate field means the currency change was accepted
        // before the test goes on.
        app.esperar { hay(texto(R.string.cfg_tasa)) && ShadowToast.getTextOfLatestToast() == texto(R.string.cfg_moneda_actualizada) }
    }

    @Test
    fun laPropinaYLaMonedaDeCobroConSuTasaSeGuardanSeReabrenYCambianLosMontos() {
        ServidorNorrorix.sembrarGasto("Hielo", 12000.0)
        entrarComoAdmin()
        abrirVentasYMoneda()

        // The comma is the decimal separator here; the server receives 12.5.
        reemplazar(propina, "12,5")
        tocar(texto(R.string.cfg_guardar))
        app.esperar { ShadowToast.getTextOfLatestToast() == texto(R.string.cfg_propina_guardada, "12,5") }
        cobrarEnDolares()
        reemplazar(texto(R.string.cfg_tasa), "0,0003")
        // The rate is committed with the keyboard action, not the save button.
        app.onNode(hasSetTextAction() and hasText(texto(R.string.cfg_tasa))).performImeAction()
        // Index 3 is the rate, so this waits until the server has taken the new value.
        app.esperar { ServidorNorrorix.configuracionGuardada()[3] == 0.0003 }
        // The tip, the base currency (COP), the charge currency (USD) and the rate, in the order
        // the server stores them.
        assertEquals(listOf(12.5, "COP", "USD", 0.0003), ServidorNorrorix.configuracionGuardada())

        // Reopened, the screen reads back what the server holds.
        abrirRuta("gastos")
        abrirVentasYMoneda()
        // All three values come back as the saved ones: tip, rate and currency label.
        app.esperar { hay("12,5") && hay("0,0003") && hay(usd) }

        // Amounts elsewhere now show in dollars: 12.000 pesos at 0,0003 are US$3,60.
        abrirRuta("gastos")
        app.esperar { hay("Hielo") }
        // Moneda.formatear reads the current charge currency, so after the change it yields a
        // dollar string; the next check finds that same string on the expenses screen.
        assertTrue(Moneda.formatear(12000.0).startsWith("US$"))
        assertTrue(hay(Moneda.formatear(12000.0)))
    }

    @Test
    fun unaTasaQueElCodigoRechazaNoSeGuarda() {
        entrarComoAdmin()
        abrirVentasYMoneda()
        cobrarEnDolares()
        // The snapshot is taken after switching to dollars, so the later comparison only covers
        // the rejected rate.
        val guardada = ServidorNorrorix.configuracionGuardada()

        reemplazar(texto(R.string.cfg_tasa), "0")
        app.onNode(hasSetTextAction() and hasText(texto(R.string.cfg_tasa))).performImeAction()
        // The rejection text is compared literally rather than through a string resource.
        app.esperar { ShadowToast.getTextOfLatestToast() == "La tasa de cambio debe ser un número mayor que cero." }
        // The field goes back to the rate that is saved.
        app.esperar { hay("0,00025") }
        // The whole stored list must be equal to the snapshot, so nothing was sent for the zero
        // rate.
        assertEquals(guardada, ServidorNorrorix.configuracionGuardada())
    }
}
