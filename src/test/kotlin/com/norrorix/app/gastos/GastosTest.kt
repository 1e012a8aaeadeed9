/*
 * Runs the expenses screen in a 411×1000 dp window. abrirGastos logs in, opens the route and waits
 * until the empty list has loaded, and registrar fills the concept and amount fields by their
 * labels and taps the register button. Results are checked in three places: the text of the latest
 * toast, the screen, and the expenses and shift cash that ServidorNorrorix records.
 */
package com.norrorix.app.gastos

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.norrorix.app.PruebaDeLaApp
import com.norrorix.app.R
import com.norrorix.app.core.moneda.Moneda
import com.norrorix.stubs.ServidorNorrorix
import com.norrorix.stubs.efectivoGastadoEnTurno
import com.norrorix.stubs.gastosRegistrados
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** Expenses: the quick form, the list with its totals, the detail and its delete, and what stops a registration. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1000dp")
class GastosTest : PruebaDeLaApp() {
    private fun tocar(texto: String) = app.onNodeWithText(texto).performClick()

    private fun abrirGastos() {
        entrarComoAdmin()
        abrirRuta("gastos")
        // Waiting for the empty-list text ensures the first load has finished before anything is
        // registered.
        app.esperar { hay(texto(R.string.gas_registrar)) && hay(texto(R.string.gas_vacio)) }
    }

    private fun registrar(concepto: String, monto: String) {
        escribir(texto(R.string.gas_concepto), concepto)
        escribir(texto(R.string.gas_monto), monto)
        tocar(texto(R.string.gas_registrar))
    }

    @Test
    fun conTurnoAbiertoSeRegistranDosGastosSeVenSusTotalesYSeEliminaUno() {
        val turno = ServidorNorrorix.abrirTurno()
        abrirGastos()

        registrar("Hielo", "12000")
        app.esperar { ShadowToast.getTextOfLatestToast() == texto(R.string.gas_registrado, "Hielo") }
        // The payment method button shows the current method, Efectivo by default; switching it to
        // Transferencia makes the second expense a non-cash one.
        tocar(texto(R.string.gas_metodo) + ": Efectivo")
        tocar("Transferencia")
        registrar("Flete proveedor", "30000")
        app.esperar { ShadowToast.getTextOfLatestToast() == texto(R.string.gas_registrado, "Flete proveedor") }

        // Total 12000 + 30000 = 42000, but the cash part counts only Hielo's 12000.
        val totales = texto(R.string.gas_total, Moneda.formatear(42000.0)) + " · " +
            texto(R.string.gas_total_efectivo, Moneda.formatear(12000.0))
        app.esperar { hay(totales) && hay("Hielo") && hay("Flete proveedor") }
        // gastosRegistrados maps each concept to its amount.
        assertEquals(mapOf("Hielo" to 12000.0, "Flete proveedor" to 30000.0), ServidorNorrorix.gastosRegistrados())
        // Only the cash expense comes out of the shift's drawer.
        assertEquals(12000.0, ServidorNorrorix.efectivoGastadoEnTurno(turno), 0.0)

        // Tapping the expense's row opens its detail, which holds the delete button.
        tocar("Hielo")
        app.esperar { hay(texto(R.string.gas_eliminar)) }
        tocar(texto(R.string.gas_eliminar))
        // Delete asks for confirmation, and nothing is removed until the user confirms.
        tocar(texto(R.string.gas_si_eliminar))
        app.esperar { ShadowToast.getTextOfLatestToast() == texto(R.string.gas_eliminado) && !hay("Hielo") }
        assertEquals(mapOf("Flete proveedor" to 30000.0), ServidorNorrorix.gastosRegistrados())
        // Matched as a substring because the totals line also carries the cash part.
        assertTrue(hay(texto(R.string.gas_total, Moneda.formatear(30000.0)), substring = true))
    }

    @Test
    fun sinTurnoAbiertoElFormularioNoRegistra() {
        abrirGastos()
        // With no open shift the form shows a notice and keeps the register button disabled even
        // when both fields are filled.
        app.esperar { hay(texto(R.string.gas_sin_turno)) }
        escribir(texto(R.string.gas_concepto), "Hielo")
        escribir(texto(R.string.gas_monto), "12000")
        app.onNodeWithText(texto(R.string.gas_registrar)).assertIsNotEnabled()
        assertTrue(ServidorNorrorix.gastosRegistrados().isEmpty())
    }

    @Test
    fun sinConceptoOSinMontoNoSeRegistra() {
        ServidorNorrorix.abrirTurno()
        abrirGastos()
        // An empty concept with a valid amount is rejected with the missing-concept toast.
        registrar("", "12000")
        app.esperar { ShadowToast.getTextOfLatestToast() == texto(R.string.gas_falta_concepto) }
        // The amount field is found by its text "12000" and emptied for the second case.
        app.onNode(hasSetTextAction() and hasText("12000")).performTextClearance()
        registrar("Hielo", "")
        app.esperar { ShadowToast.getTextOfLatestToast() == texto(R.string.gas_falta_monto) }
        assertTrue(ServidorNorrorix.gastosRegistrados().isEmpty())
        // Neither attempt reached the server, and the list still shows as empty.
        assertTrue(hay(texto(R.string.gas_vacio)))
    }
}
