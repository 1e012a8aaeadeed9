package com.norrorix.app.cotizaciones

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.norrorix.app.PruebaDeLaApp
import com.norrorix.app.R
import com.norrorix.stubs.ServidorNorrorix
import com.norrorix.stubs.cotizacionesGuardadas
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/** The quotes list: the seeded quote with its total, its detail, accepting it from its ⋮ menu. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CotizacionesTest : PruebaDeLaApp() {

    @Test
    fun laListaMuestraLaCotizacionYSeAcepta() {
        entrarComoAdmin()
        abrirRuta("cotizaciones")
        // 20 × 28.000 + 20 × 6.000 − 34.000 of discount.
        app.esperar { hay("COT-0001", substring = true) && hay("646.000", substring = true) }
        app.onNodeWithText("COT-0001", substring = true).performClick()
        app.esperar { hay(texto(R.string.cot_aceptar)) && hay("Bandeja paisa") }

        // The ⋮ button offers the detail's actions in a menu; accepting goes through it.
        app.onNodeWithContentDescription(texto(R.string.cot_acciones)).performClick()
        val enMenu = { id: Int -> app.onAllNodes(hasText(texto(id)) and hasAnyAncestor(isPopup())) }
        val acciones = listOf(R.string.cot_ver_pdf, R.string.cot_editar, R.string.cot_aceptar, R.string.cot_rechazar)
        app.esperar { acciones.all { enMenu(it).fetchSemanticsNodes().size == 1 } }
        enMenu(R.string.cot_aceptar).onFirst().performClick()
        app.esperar { ServidorNorrorix.cotizacionesGuardadas().single().estado == "aceptada" && !hay(texto(R.string.cot_aceptar)) }

        // The PDF is offered from the detail (it needs Android's PdfDocument, which has no backend under
        // Robolectric, so the sharing itself isn't run here).
        assertTrue(hay(texto(R.string.cot_ver_pdf)))
    }
}
