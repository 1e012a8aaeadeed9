package com.norrorix.app.reportes_compras

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.norrorix.app.PruebaDeLaApp
import com.norrorix.app.R
import com.norrorix.stubs.ServidorNorrorix
import com.norrorix.stubs.comprarHoy
import com.norrorix.stubs.comprasRegistradas
import com.norrorix.stubs.existenciaDe
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** The purchases report (detail, void) and the supplier returns report. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ReportesComprasTest : PruebaDeLaApp() {

    @Test
    fun unaCompraSeVeConSuDetalleYSeAnulaConMotivo() {
        ServidorNorrorix.abrirTurno()
        val compra = ServidorNorrorix.comprarHoy(8, 4.0, 4500.0, 18000.0)
        entrarComoAdmin()
        abrirRuta("reporte_compras")
        app.esperar { hay("Distribuidora La Cosecha S.A.S.") }
        app.onNodeWithText("Distribuidora La Cosecha S.A.S.").performClick()
        app.esperar { hay(texto(R.string.cxp_compra_n, compra)) && hay("Arroz blanco", substring = true) }

        // An empty reason is refused by the screen's own check.
        app.onNodeWithText(texto(R.string.rc_anular)).performClick()
        app.esperar { ShadowToast.getTextOfLatestToast() == texto(R.string.rc_motivo_corto) }
        // The reason field is found as the editable node that carries the rc_motivo_anulacion
        // text, which is its label.
        app.onNode(hasSetTextAction() and hasText(texto(R.string.rc_motivo_anulacion))).performTextReplacement("Factura duplicada")
        app.onNodeWithText(texto(R.string.rc_anular)).performClick()
        app.esperar { ShadowToast.getTextOfLatestToast() == texto(R.string.rc_anulada_aviso, compra) }
        app.esperar { hay(texto(R.string.rc_anulada)) }
        assertEquals(true, ServidorNorrorix.comprasRegistradas().first { it[0] == compra }[3])
        // The void took the 4 presentations of 1000 g back out.
        assertEquals(25000.0, ServidorNorrorix.existenciaDe(8), 0.001)
    }

    @Test
    fun unaDevolucionSeVeEnElReporteYUnRangoInvertidoSeAvisa() {
        entrarComoAdmin()
        abrirRuta("reporte_devoluciones")
        app.esperar { hay("Distribuidora La Cosecha S.A.S.") }
        app.onNodeWithText("Distribuidora La Cosecha S.A.S.").performClick()
        app.esperar { hay("Un paquete llegó descongelado") && hay("Pechuga de pollo", substring = true) }
        app.onNodeWithText(texto(R.string.co_cerrar)).performClick()

        // "Desde" ten days ahead of "hasta" (today), typed in the picker's text mode.
        app.onNodeWithText(LocalDate.now().withDayOfMonth(1).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))).performClick()
        app.esperar { hay(texto(R.string.aceptar)) }
        app.onNodeWithContentDescription("text input mode", substring = true).performClick()
        // The picker's text field takes the digits in month, day, year order, with no separators.
        val futura = LocalDate.now().plusDays(10).format(DateTimeFormatter.ofPattern("MMddyyyy"))
        // The dialog's field is taken as the last editable node, after the screen's own fields.
        app.onAllNodes(hasSetTextAction()).onLast().performTextReplacement(futura)
        app.onNodeWithText(texto(R.string.aceptar)).performClick()
        app.esperar { hay(texto(R.string.cxp_rango_invalido)) }
    }
}
