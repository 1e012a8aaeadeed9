/*
 * Checks the stock-movements screen against movements seeded straight into ServidorNorrorix under
 * its lock: a purchase and a charge on one article. It then checks the list's count and stock
 * figures, filters it by reason, and opens a movement's detail. A second test searches for text
 * that no movement matches and expects the empty list.
 */
package com.norrorix.app.movimientos_articulos

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.norrorix.app.PruebaDeLaApp
import com.norrorix.app.R
import com.norrorix.stubs.ServidorNorrorix
import com.norrorix.stubs.ServidorNorrorix.LineaVenta
import com.norrorix.stubs.ServidorNorrorix.PagoVenta
import kotlin.concurrent.withLock
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/** Stock movements of today: a purchase and a sale, the reason filter, the search, the detail. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MovimientosArticulosTest : PruebaDeLaApp() {
    @Test
    fun unaCompraYUnaVentaSeListanConSuMotivoYElFiltroYElDetalleLasMuestran() {
        ServidorNorrorix.abrirTurno()
        ServidorNorrorix.candado.withLock {
            // A purchase of 24 sodas raises the stock (48 → 72), as a purchase records it; then a charge sells
            // 2 six-packs, which take 12 sodas out (→ 60).
            ServidorNorrorix.datos.articulos.first { it.id == 2 }.cantidadPorUnidad = 6.0
            // compraId 1 is the document number the detail shows later.
            ServidorNorrorix.moverExistencia(2, 24.0, "compra", "admin", compraId = 1)
            // 2 units at 4500 are paid with 9000 in cash; with 6 sodas per unit, the sale takes 12
            // out of stock.
            ServidorNorrorix.registrarVenta("caja_rapida", "admin", listOf(LineaVenta(2, "Gaseosa 350 ml", 2.0, 4500.0, 2200.0)), listOf(PagoVenta("efectivo", 9000.0)))
        }
        entrarComoAdmin()
        abrirRuta("movimientos_articulos")
        // The total of 2 counts both movements, and each row shows the stock after its movement:
        // 72 after the purchase, 60 after the sale.
        app.esperar { hay(texto(R.string.mov_art_total_movimientos, 2)) && hay("60 UND") && hay("72 UND") }
        assertHay(texto(R.string.mov_art_motivo_compra))
        assertHay(texto(R.string.mov_art_motivo_venta))

        // Only purchases.
        app.onNodeWithText(texto(R.string.mov_art_motivo_todos)).performClick()
        // With the reason menu open, the purchase label shows twice, in the list row and in the
        // menu; the last match is the one tapped.
        app.esperar { app.onAllNodesWithText(texto(R.string.mov_art_motivo_compra)).fetchSemanticsNodes().size == 2 }
        app.onAllNodesWithText(texto(R.string.mov_art_motivo_compra)).onLast().performClick()
        // The filter applies only when search is tapped; more than one node carries that label,
        // and the last is used.
        app.onAllNodesWithText(texto(R.string.mov_art_buscar)).onLast().performClick()
        // The sale's row (60 UND) is gone, leaving only the purchase.
        app.esperar { hay(texto(R.string.mov_art_total_movimientos, 1)) && !hay("60 UND") }

        // The detail shows the purchase document and the resulting stock.
        app.onNodeWithText("72 UND").performClick()
        // The detail shows the stock before the purchase (48) next to the final balance.
        app.esperar { hay(texto(R.string.mov_art_doc_compra, 1)) && hay("Saldo final") && hay("48 UND") }
    }

    @Test
    fun unaBusquedaSinCoincidenciasMuestraElListadoVacio() {
        // A single purchase of 5 on article 7 gives one movement to filter away.
        ServidorNorrorix.candado.withLock { ServidorNorrorix.moverExistencia(7, 5.0, "compra", "admin", compraId = 1) }
        entrarComoAdmin()
        abrirRuta("movimientos_articulos")
        app.esperar { hay(texto(R.string.mov_art_total_movimientos, 1)) }
        // The search text "pizza" matches no movement, so the list and the count both drop to
        // zero.
        app.onNode(hasSetTextAction()).performTextInput("pizza")
        app.onAllNodesWithText(texto(R.string.mov_art_buscar)).onLast().performClick()
        app.esperar { hay(texto(R.string.mov_art_vacio)) && hay(texto(R.string.mov_art_total_movimientos, 0)) }
    }

    /**
     * The text itself is the failure message, so a failing check names what was missing.
     */
    private fun assertHay(texto: String) = org.junit.Assert.assertTrue(texto, hay(texto))
}
