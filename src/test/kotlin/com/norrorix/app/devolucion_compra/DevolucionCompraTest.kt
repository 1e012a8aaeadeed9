/*
 * Tests the purchase-return screen through its Compose UI, checked against ServidorNorrorix. Each
 * test logs in as admin and opens the devolucion_compra route. Two tests first open a cash shift
 * with abrirTurno and add the chicken row through abrirConPechuga. After registering, they read
 * the article's stock and the supplier's balance back from the server. The rule below runs ahead
 * of every test, so a draft saved by an earlier test cannot prefill the screen.
 */
package com.norrorix.app.devolucion_compra

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.norrorix.app.PruebaDeLaApp
import com.norrorix.app.R
import com.norrorix.app.feature.compra.moneda
import com.norrorix.stubs.ServidorNorrorix
import com.norrorix.stubs.existenciaDe
import com.norrorix.stubs.saldoConProveedor
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** Purchase returns (devolucion_compra): return goods to the supplier and settle them. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DevolucionCompraTest : PruebaDeLaApp() {
    /** The screen keeps its draft in the app's preferences, which outlive a test: cleared before the app starts. */
    @get:Rule(order = 0)
    val sinBorrador = object : ExternalResource() {
        // order = 0 makes this the outermost rule, so before() runs ahead of any rule with a
        // higher order.
        override fun before() {
            // commit() writes synchronously, so the file is already empty when the screen first
            // reads it.
            ApplicationProvider.getApplicationContext<Context>()
                .getSharedPreferences("devolucion_compra_borrador", Context.MODE_PRIVATE).edit().clear().commit()
        }
    }

    /**
     * Callers that register a return must call abrirTurno first; this helper does not open a
     * shift.
     */
    private fun abrirConPechuga() {
        entrarComoAdmin()
        abrirRuta("devolucion_compra")
        // Waiting for the motivo field as well as the title means the form is showing, so the
        // article field can be found by its label.
        app.esperar { hay(texto(R.string.dc_title)) && hay(texto(R.string.dc_motivo)) }
        escribir(texto(R.string.dc_articulo), "Pechuga")
        app.esperar { hay("Pechuga de pollo") }
        app.onNodeWithText("Pechuga de pollo").performClick()
        // The row starts at the seeded cost, 18 000 per presentation.
        app.esperar { hay(moneda(18000.0)) }
    }

    @Test
    fun devolverAlProveedorComoAbonoACuentaBajaLaExistenciaYElSaldo() {
        // Opened before login so the screen shows the form instead of the no-shift notice.
        ServidorNorrorix.abrirTurno()
        abrirConPechuga()
        escribir(texto(R.string.dc_proveedor), "Cosecha")
        app.esperar { hay("Distribuidora La Cosecha S.A.S.") }
        app.onNodeWithText("Distribuidora La Cosecha S.A.S.").performClick()
        app.esperar { hay("Distribuidora La Cosecha S.A.S. · 900456789-1") }
        escribir(texto(R.string.dc_motivo), "Producto vencido")
        // The supplier's balance, which the settlement proposes, loads in the background.
        dejarLlegarRespuestas("/api/compras/")

        // The first press opens the settlement dialog, which has its own dc_registrar button;
        // onLast then picks that second node.
        app.onNodeWithText(texto(R.string.dc_registrar)).performClick()
        // The supplier's balance (67 000) covers it: the whole return goes to its account.
        app.esperar { hay(texto(R.string.dc_metodo_cuenta)) && hay("18000") }
        app.onAllNodesWithText(texto(R.string.dc_registrar)).onLast().performClick()

        app.esperar { ShadowToast.getTextOfLatestToast()?.contains("a la cuenta del proveedor") == true }
        // Article 9 starts at 8000, and the return takes 1000 off it, leaving 7000.
        assertEquals(8000.0 - 1000, ServidorNorrorix.existenciaDe(9), 0.001)
        // Supplier 4's balance of 67000 drops by the row's 18000 cost, to 49000.
        assertEquals(67000.0 - 18000, ServidorNorrorix.saldoConProveedor(4), 0.001)
    }

    @Test
    fun sinMotivoNoSeRegistraYUnaLiquidacionQueNoCoincideNoSeConfirma() {
        ServidorNorrorix.abrirTurno()
        abrirConPechuga()
        app.onNodeWithText(texto(R.string.dc_registrar)).performClick()
        // With no motivo, the first press only raises this toast and opens no dialog.
        app.esperar { ShadowToast.getTextOfLatestToast() == texto(R.string.dc_motivo_obligatorio) }

        escribir(texto(R.string.dc_motivo), "Producto vencido")
        app.onNodeWithText(texto(R.string.dc_registrar)).performClick()
        // Two dc_registrar nodes mean the settlement dialog is open.
        app.esperar { app.onAllNodesWithText(texto(R.string.dc_registrar)).fetchSemanticsNodes().size == 2 }
        // A payment of 10 no longer matches the 18000 being returned.
        app.onNode(hasSetTextAction() and hasText("18000")).performTextReplacement("10")
        // The settlement stays open and nothing is sent.
        app.onAllNodesWithText(texto(R.string.dc_registrar)).onLast().performClick()
        // Still two nodes after the press, so the dialog did not close.
        app.esperar { app.onAllNodesWithText(texto(R.string.dc_registrar)).fetchSemanticsNodes().size == 2 }
        // Stock still at 8000 shows that no return was sent.
        assertEquals(8000.0, ServidorNorrorix.existenciaDe(9), 0.001)
        // Emptied, so no draft of this return is left behind.
        app.onNodeWithText(texto(R.string.cancelar)).performClick()
        // dc_vaciar clears the row; the wait below confirms the article is gone.
        app.onNodeWithText(texto(R.string.dc_vaciar)).performClick()
        app.esperar { !hay("Pechuga de pollo") }
    }

    @Test
    fun sinTurnoAbrirTurnoLlevaATurnosDeCaja() {
        // No abrirTurno here, so the screen opens on the dc_sin_turno notice.
        entrarComoAdmin()
        abrirRuta("devolucion_compra")
        app.esperar { hay(texto(R.string.dc_sin_turno)) }
        app.onNodeWithText("Abrir turno").performClick()
        app.esperar { rutaActual() == "Ruta: turnos_caja" }
    }
}
