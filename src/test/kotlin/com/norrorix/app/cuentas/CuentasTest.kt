/*
 * Drives the accounts-receivable report: the list groups debts under their client, tapping a
 * client shows its accounts, and tapping an account opens its detail with a payment dialog. abonar
 * opens that dialog, types the amount and submits it; each test then checks the toast and the
 * balance, on screen and on the server. Both tests open a shift on the server first.
 */
package com.norrorix.app.cuentas

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.norrorix.app.PruebaDeLaApp
import com.norrorix.app.R
import com.norrorix.app.core.moneda.Moneda
import com.norrorix.stubs.ServidorNorrorix
import com.norrorix.stubs.saldoDeVenta
import com.norrorix.stubs.venderACredito
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** Accounts receivable: find the debt grouped under its client, pay part of it, see the balance. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CuentasTest : PruebaDeLaApp() {

    /**
     * Opens the dialog, waits for it, fills in the amount field and submits, without waiting for
     * the result.
     */
    private fun abonar(monto: String) {
        app.onNodeWithText(texto(R.string.rep_abonar)).performClick()
        app.esperar { hay(texto(R.string.rep_registrar_abono)) }
        app.onNode(hasSetTextAction() and hasText(texto(R.string.rep_monto_abono))).performTextReplacement(monto)
        app.onNodeWithText(texto(R.string.rep_registrar_abono)).performClick()
    }

    @Test
    fun unaDeudaDeClienteAgrupadaSeAbonaYBajaSuSaldo() {
        ServidorNorrorix.abrirTurno()
        // A table charged leaving 20 000 on credit, besides the seeded debt of the same client.
        val venta = ServidorNorrorix.venderACredito("María Fernanda López", 30000.0, 10000.0)
        entrarComoAdmin()
        abrirRuta("reporte_cuentas_por_cobrar")
        // The client's row counts two accounts: the earlier debt and the new credit sale.
        app.esperar { hay("María Fernanda López") && hay(texto(R.string.rep_n_cuentas, 2)) }
        app.onNodeWithText("María Fernanda López").performClick()
        app.esperar { hay("#$venta", substring = true) }
        app.onNode(hasText("#$venta", substring = true)).performClick()
        app.esperar { hay(texto(R.string.cxc_cuenta_n, venta)) && hay(texto(R.string.rep_abonar)) }

        abonar("5000")
        app.esperar { ShadowToast.getTextOfLatestToast() == texto(R.string.cxc_abono_registrado, venta) }
        // 20.000 owed minus the 5.000 paid is 15.000, shown both on screen and in the server's
        // balance.
        app.esperar { hay(texto(R.string.rep_saldo_n, Moneda.formatear(15000.0))) }
        assertEquals(15000.0, ServidorNorrorix.saldoDeVenta(venta), 0.001)
    }

    @Test
    fun unAbonoQueNoEsNumeroOSuperaElSaldoSeRechaza() {
        ServidorNorrorix.abrirTurno()
        entrarComoAdmin()
        abrirRuta("reporte_cuentas_por_cobrar")
        app.esperar { hay("María Fernanda López") }
        app.onNodeWithText("María Fernanda López").performClick()
        app.esperar { hay(texto(R.string.rep_abonar)) }
        abonar("abc")
        // Text that isn't a number is refused with the amount-required message.
        app.esperar { ShadowToast.getTextOfLatestToast() == texto(R.string.cxc_abono_monto_requerido) }
        // The field still holds "abc", so it is found by that text; 100.000 is more than the
        // 36.000 owed.
        app.onNode(hasSetTextAction() and hasText("abc")).performTextReplacement("100000")
        app.onNodeWithText(texto(R.string.rep_registrar_abono)).performClick()
        app.esperar { ShadowToast.getTextOfLatestToast() == texto(R.string.cxc_abono_supera_saldo) }
        // The seeded sale left 36 000 unpaid, and it stays so.
        assertEquals(36000.0, ServidorNorrorix.saldoDeVenta(4), 0.001)
    }
}
