package com.norrorix.app.reporte_inventario

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.norrorix.app.PruebaDeLaApp
import com.norrorix.app.R
import com.norrorix.stubs.ServidorNorrorix
import com.norrorix.stubs.fijarExistencia
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The inventory report (reporte_inventario), its item card and the technical sheet PDF. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h1600dp")
class ReporteInventarioTest : PruebaDeLaApp() {

    @Test
    fun listaLosArticulosConSuExistencia() {
        entrarComoAdmin()
        abrirRuta("reporte_inventario")
        app.esperar { hay("Arroz blanco") }
        // Stock shows in the sale unit (the server keeps base units).
        assertTrue(hay(texto(R.string.inv_existencia, "25", "GR") + " · " + texto(R.string.inv_minimo, "5")))
        assertFalse(hay(texto(R.string.inv_por_reponer)))
        // The text filter finds the rest, inactive articles too.
        escribir(texto(R.string.inv_buscar), "gaseosa")
        app.esperar { hay("Gaseosa 350 ml") && !hay("Arroz blanco") }
        assertTrue(hay(texto(R.string.inv_existencia, "48", "UND") + " · " + texto(R.string.inv_minimo, "12")))
        app.onNode(hasSetTextAction() and hasText("gaseosa")).performTextReplacement("mora")
        app.esperar { hay("Jugo de mora en agua") }
    }

    @Test
    fun elFiltroDeBajoElMinimoDeLaRutaDejaSoloLosPorReponer() {
        ServidorNorrorix.fijarExistencia("Torta de chocolate", 2.0)
        entrarComoAdmin()
        abrirRuta("reporte_inventario?minimo=true")
        app.esperar { hay("Torta de chocolate") }
        assertTrue(hay(texto(R.string.inv_por_reponer)))
        assertTrue(hay(texto(R.string.inv_solo_bajo_minimo, 1)))
        assertFalse(hay("Gaseosa 350 ml"))
        // Taking the filter off shows the whole catalogue again.
        app.onNodeWithText(texto(R.string.inv_solo_bajo_minimo, 1)).performClick()
        app.esperar { hay("Arroz blanco") }
    }

    @Test
    fun laFichaDeUnArticuloMuestraSuReceta() {
        entrarComoAdmin()
        abrirRuta("reporte_inventario")
        app.esperar { hay("Arroz blanco") }
        escribir(texto(R.string.inv_buscar), "pechuga")
        app.esperar { hay("Pechuga a la plancha") }
        app.onNodeWithText("Pechuga a la plancha").performClick()
        app.esperar { hay(texto(R.string.inv_ver_ficha_tecnica)) }
        app.onNodeWithText(texto(R.string.inv_ver_ficha_tecnica)).performClick()
        app.esperar { hay("• Pechuga de pollo: 250 GR", substring = true) }
        assertTrue(hay("• Arroz blanco: 150 GR", substring = true))

        // The sheet can be shared from the card (its PDF needs Android's PdfDocument, which has no
        // backend under Robolectric, so the sharing itself isn't run here).
        assertTrue(hay(texto(R.string.inv_compartir_pdf)))
    }
}
