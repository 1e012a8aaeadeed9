/*
 * Drives the purchase sheet: choosing a supplier, adding articles, editing quantity and cost
 * through each cell's modal, and paying with one or several methods. It then checks the purchases
 * the server recorded and the stock of articles 8 and 9. Every test starts with abrirCompra, which
 * logs in, clears the saved draft and waits for an empty sheet. Whether a cash shift is open on
 * the server decides if the purchase is taken.
 */
package com.norrorix.app.compra

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.norrorix.app.PruebaDeLaApp
import com.norrorix.app.R
import com.norrorix.app.feature.compra.moneda
import com.norrorix.stubs.ServidorNorrorix
import com.norrorix.stubs.comprasRegistradas
import com.norrorix.stubs.existenciaDe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** Purchases (compra): supplier, sheet, split payments, against the stand-in's stock. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CompraTest : PruebaDeLaApp() {

    private fun abrirCompra() {
        entrarComoAdmin()
        // The sheet's draft lives in the app's preferences: a failed test's rows must not come back.
        app.activity.getSharedPreferences("compra_borrador", 0).edit().clear().commit()
        abrirRuta("compra")
        app.esperar { hay(texto(R.string.co_titulo)) && hay(texto(R.string.co_planilla_vacia)) }
    }

    /** Busca [buscar] en el buscador de artículos y toca el resultado [nombre]. */
    private fun agregarArticulo(buscar: String, nombre: String) {
        escribir(texto(R.string.co_articulo), buscar)
        // Waits for the search result before tapping it, and the search text disappearing from the
        // field shows the row was added.
        app.esperar { hay(nombre) }
        app.onNodeWithText(nombre).performClick()
        app.esperar { !hay(buscar) }
    }

    /** Toca la celda que muestra [actual] y escribe [nuevo] en su modal, que cierra con [cerrar]. */
    private fun editarCelda(actual: String, etiqueta: Int, nuevo: String, cerrar: Int) {
        // The first node showing [actual] is tapped, so that value must be the first match among
        // the cells. After the first row's quantity becomes 10, "1" points at the new row.
        app.onAllNodesWithText(actual)[0].performClick()
        // The modal counts as open once its close button shows and as closed once that button is
        // gone.
        app.esperar { hay(texto(cerrar)) }
        app.onNode(hasSetTextAction() and hasText(texto(etiqueta))).performTextReplacement(nuevo)
        app.onNodeWithText(texto(cerrar)).performClick()
        app.esperar { !hay(texto(cerrar)) }
    }

    @Test
    fun unaCompraConDosArticulosPagadaEnDosMetodosSubeLaExistencia() {
        // A cash shift is opened first, because without one the purchase is refused, as the second
        // test shows.
        ServidorNorrorix.abrirTurno()
        abrirCompra()
        escribir(texto(R.string.co_proveedor), "Cosecha")
        app.esperar { hay("Distribuidora La Cosecha S.A.S.") }
        app.onNodeWithText("Distribuidora La Cosecha S.A.S.").performClick()
        app.esperar { hay("Distribuidora La Cosecha S.A.S. · 900456789-1") }

        agregarArticulo("Arroz", "Arroz blanco")
        // New rows start at quantity 1 and at the article's cost, 4500 for rice. The quantity
        // modal closes with co_cerrar and the cost modal with co_modal_listo.
        editarCelda("1", R.string.co_cantidad, "10", R.string.co_cerrar)
        editarCelda(moneda(4500.0), R.string.co_costo, "4000", R.string.co_modal_listo)
        agregarArticulo("Pechuga", "Pechuga de pollo")
        // Scrolls the list to index 4 so the second row's cells can be reached before editing
        // them.
        app.onNode(hasScrollToIndexAction()).performScrollToIndex(4)
        editarCelda("1", R.string.co_cantidad, "5", R.string.co_cerrar)
        editarCelda(moneda(18000.0), R.string.co_costo, "17000", R.string.co_modal_listo)
        // 10 × 4000 + 5 × 17000 = 40000 + 85000 = 125000, the sheet's total.
        app.esperar { hay(moneda(125000.0)) }

        // Pays 100.000 in cash and 25.000 by transfer.
        app.onNodeWithText(texto(R.string.co_pagar)).performClick()
        app.esperar { hay(texto(R.string.co_total_a_pagar)) }
        // The first payment starts at the full total, 125000, and lowering it to 100000 leaves
        // 25000 for the second payment.
        app.onNode(hasSetTextAction() and hasText("125000")).performTextReplacement("100000")
        app.onNodeWithText(texto(R.string.co_agregar_pago)).performClick()
        app.esperar { app.onAllNodesWithText("Efectivo").fetchSemanticsNodes().size == 2 }
        // The added payment also defaults to Efectivo, so the second match is its method selector,
        // which is switched to Transferencia.
        app.onAllNodesWithText("Efectivo")[1].performClick()
        app.esperar { hay("Transferencia") }
        app.onNodeWithText("Transferencia").performClick()
        app.onNode(hasSetTextAction() and hasText(texto(R.string.co_monto))).performTextReplacement("25000")
        app.onNodeWithText(texto(R.string.co_confirmar)).performClick()

        app.esperar { hay(texto(R.string.co_planilla_vacia)) && ShadowToast.getTextOfLatestToast() != null }
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Efectivo + Transferencia"))
        val compra = ServidorNorrorix.comprasRegistradas().last()
        assertEquals(125000.0, compra[1])
        assertEquals(0.0, compra[2])
        // Presentations of 1000 g each.
        assertEquals(25000.0 + 10 * 1000, ServidorNorrorix.existenciaDe(8), 0.001)
        assertEquals(8000.0 + 5 * 1000, ServidorNorrorix.existenciaDe(9), 0.001)
    }

    @Test
    fun sinTurnoAbiertoLaCompraSeRechazaConSuMensaje() {
        abrirCompra()
        // Without abrirTurno, the sheet warns that no shift is open but still lets the purchase be
        // built and sent.
        app.esperar { hay(texto(R.string.co_sin_turno)) }
        agregarArticulo("Arroz", "Arroz blanco")
        app.onNodeWithText(texto(R.string.co_pagar)).performClick()
        app.esperar { hay(texto(R.string.co_total_a_pagar)) }
        app.onNodeWithText(texto(R.string.co_confirmar)).performClick()

        app.esperar { ShadowToast.getTextOfLatestToast()?.contains("turno de caja abierto") == true }
        // The sheet stays for a retry (its total in the footer) and nothing reached the stock.
        assertTrue(hay(moneda(4500.0)))
        // One purchase is already recorded in the server's fresh state, so the refused one added
        // none, and article 8 keeps its starting 25000.
        assertEquals(1, ServidorNorrorix.comprasRegistradas().size)
        assertEquals(25000.0, ServidorNorrorix.existenciaDe(8), 0.001)
        // Emptied, so no draft of this sheet is left behind.
        app.onNodeWithText(texto(R.string.co_vaciar)).performClick()
        app.esperar { hay(texto(R.string.co_planilla_vacia)) }
    }

    @Test
    fun sinProveedorLosPagosQueNoCubrenElTotalNoSePuedenConfirmar() {
        ServidorNorrorix.abrirTurno()
        abrirCompra()
        agregarArticulo("Arroz", "Arroz blanco")
        app.onNodeWithText(texto(R.string.co_pagar)).performClick()
        app.esperar { hay(texto(R.string.co_total_a_pagar)) }
        // Lowering the only payment from the 4500 total to 2 leaves it short, so the missing
        // amount shows and confirm is disabled.
        app.onNode(hasSetTextAction() and hasText("4500")).performTextReplacement("2")
        app.esperar { hay(texto(R.string.co_falta)) }
        app.onNodeWithText(texto(R.string.co_confirmar)).assertIsNotEnabled()
        // The server still holds only the purchase from its fresh state, so nothing was sent.
        assertEquals(1, ServidorNorrorix.comprasRegistradas().size)
    }
}
