/*
 * Pays part of a purchase made on credit through the accounts-payable report. The purchase id is
 * read from the server, the detail opens from the report by its "#id" text, and the dialog buttons
 * are scrolled into view before they are tapped. The test then checks the toast and the balance,
 * both on screen and on the server.
 */
package com.norrorix.app.cuentas_por_pagar

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.norrorix.app.PruebaDeLaApp
import com.norrorix.app.R
import com.norrorix.app.core.moneda.Moneda
import com.norrorix.stubs.ServidorNorrorix
import com.norrorix.stubs.comprasRegistradas
import com.norrorix.stubs.saldoConProveedor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** Accounts payable: pay part of the seeded purchase on credit and see its balance drop. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CuentasPorPagarTest : PruebaDeLaApp() {

    @Test
    fun unAbonoAUnaCompraACreditoBajaSuSaldo() {
        ServidorNorrorix.abrirTurno()
        // The first column of the first registered purchase is its id.
        val compra = ServidorNorrorix.comprasRegistradas().first()[0] as Int
        entrarComoAdmin()
        abrirRuta("reporte_cuentas_por_pagar")
        app.esperar { hay("#$compra", substring = true) }
        app.onNode(hasText("#$compra", substring = true)).performClick()
        app.esperar { hay(texto(R.string.cxp_compra_n, compra)) && hay(texto(R.string.rep_abonar)) }

        // The detail scrolls inside its dialog: the button may lie below the window's edge.
        app.onNodeWithText(texto(R.string.rep_abonar)).performScrollTo().performClick()
        app.esperar { hay(texto(R.string.rep_registrar_abono)) }
        app.onNode(hasSetTextAction() and hasText(texto(R.string.rep_monto_abono))).performTextReplacement("20000")
        // The submit button can also sit below the window's edge, so it is scrolled to before
        // being tapped.
        app.onNodeWithText(texto(R.string.rep_registrar_abono)).performScrollTo().performClick()
        app.esperar { ShadowToast.getTextOfLatestToast() == texto(R.string.cxp_abono_registrado, compra) }
        // The seeded purchase owed 67 000.
        app.esperar { hay(texto(R.string.rep_saldo_n, Moneda.formatear(47000.0))) }
        // 67.000 minus the 20.000 paid leaves 47.000 on the server as well.
        assertEquals(47000.0, ServidorNorrorix.saldoConProveedor(4), 0.001)
    }
}
